/*
 * Nine setting keys with no fields or methods; ordinal() follows declaration order.
 */
package com.norvalio.main.api.model.account;

public enum SettingType {
    SETTING_DIRECT_TRANSFER,
    SETTING_UPLOAD_DIRECT_TRANSFER,
    SETTING_DOWNLOAD_DIRECT_TRANSFER,
    SETTING_FILE_DOWNLOAD_APPROVE,
    SETTING_APPSTORE,
    SETTING_MODELSTORE,
    SETTING_DISKEXPLORER,
    SETTING_USB_TRANSFER,
    SETTING_WISEBOARD;
}
