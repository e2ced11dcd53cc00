package com.norvalio.main.graphql.root;
import com.norvalio.main.api.model.account.Business;
import com.norvalio.main.api.model.account.SettingType;
import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.account.UserSetting;
import com.norvalio.main.api.model.billing.price.AppLicenseDisPrice;
import com.norvalio.main.api.model.billing.price.AppLicensePrice;
import com.norvalio.main.api.model.common.Property;
import com.norvalio.main.api.model.console.AppLicenseModel;
import com.norvalio.main.api.model.diskexplore.FileDownloadApprovalMapping;
import com.norvalio.main.api.model.diskexplore.WebdavLog;
import com.norvalio.main.api.model.external.DutyCalendar;
import com.norvalio.main.api.model.operation.Profile;
import com.norvalio.main.api.model.threede.ThreeDEApproval;
import com.norvalio.main.api.model.threede.ThreeDEGroup;
import com.norvalio.main.api.model.threede.ThreeDEUser;
import com.norvalio.main.api.service.audit.AuditLog;
import com.norvalio.main.module.account.BusinessManager;
import com.norvalio.main.module.account.UserManager;
import com.norvalio.main.module.account.UserSettingManager;
import com.norvalio.main.module.billing.price.AppLicenseDisPriceManager;
import com.norvalio.main.module.billing.price.AppLicensePriceManager;
import com.norvalio.main.module.common.PropertyManager;
import com.norvalio.main.module.console.AppLicenseModelManager;
import com.norvalio.main.module.diskexplore.WebdavLogManager;
import com.norvalio.main.module.external.DutyCalendarManager;
import com.norvalio.main.module.fileapproval.FileDownloadApprovalMappingManager;
import com.norvalio.main.module.operation.ProfileManager;
import com.norvalio.main.module.threede.ThreeDEApprovalManager;
import com.norvalio.main.module.threede.ThreeDEGroupManager;
import com.norvalio.main.module.threede.ThreeDEUserManager;
import com.norvalio.main.utils.WiseRouterHelper;

import graphql.kickstart.tools.GraphQLMutationResolver;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
public class MutationResolver implements GraphQLMutationResolver {

    @Lazy
    @Autowired
    private UserManager userManager;
    @Autowired
    private PropertyManager propertyManager;
    @Autowired
    private BusinessManager businessManager;
    @Autowired
    private WiseRouterHelper wiseRouterHelper;
    @Autowired
    private UserSettingManager userSettingManager;
    @Autowired
    private ProfileManager profileManager;
    @Autowired
    private AppLicenseModelManager appLicenseModelManager;
    @Autowired
    private AppLicensePriceManager appLicensePriceManager;
    @Autowired
    private AppLicenseDisPriceManager appLicenseDisPriceManager;
    @Autowired
    private WebdavLogManager webdavLogManager;
    @Autowired
    private ThreeDEGroupManager threeDEGroupManager;
    @Autowired
    private ThreeDEUserManager threeDEUserManager;
    @Autowired
    private ThreeDEApprovalManager threeDEApprovalManager;
    @Autowired
    private DutyCalendarManager dutyCalendarManager;
    @Autowired
    private FileDownloadApprovalMappingManager fileDownloadApprovalMappingManager;

    @AuditLog(description = "更新用户个性化设置", type = "update")
    public UserSetting updateUserSetting(UserSetting userSetting) {
        if (userSetting.getId() != null && !StringUtils.isEmpty(userSetting.getId())) {
            return this.userSettingManager.saveOrUpdate(userSetting);
        } else {
            UserSetting userSettingNew = new UserSetting();
            userSettingNew.setSetting(userSetting.getSetting());
            userSettingNew.setUserId(userSetting.getUserId());
            userSettingNew.setOpen(userSetting.getOpen());
            userSettingManager.saveOrUpdate(userSettingNew);
            return userSettingNew;
        }
    }

    @AuditLog(description = "批量更新用户个性化设置", type = "update")
    public String updateUserSettingBatch(String groupId, String setting, Boolean open) {
        List<User> users = userManager.getByFilter("groupId#EQUAL#" + groupId);
        users.forEach(user -> {
            List<UserSetting> userSettings = userSettingManager.getByFilter("userId#EQUAL#" + user.getId() + "_&_setting#EQUAL#" + setting);
            if (userSettings.size() > 0) {
                UserSetting userSetting = userSettings.get(0);
                userSetting.setOpen(open);
                userSettingManager.saveOrUpdate(userSetting);
            } else {
                UserSetting userSettingNew = new UserSetting();
                userSettingNew.setSetting(SettingType.valueOf(setting));
                userSettingNew.setOpen(open);
                userSettingNew.setUserId(user.getId());
                userSettingManager.saveOrUpdate(userSettingNew);
            }
        });
        return groupId;
    }

    @AuditLog(description = "创建Profile", type = "update")
    public Profile createProfile(Profile profile) {
        return this.profileManager.saveOrUpdate(profile);
    }

    @AuditLog(description = "更新Profile", type = "update")
    public Profile updateProfile(Profile profile) {
        Profile newProfile = this.profileManager.copyUpdateProps(profile);
        profile = profileManager.saveOrUpdate(newProfile);
        return profile;
    }

    @AuditLog(description = "删除Profile", type = "update")
    public Profile deleteProfile(String profileId) {
        return this.profileManager.delete(profileId);
    }

    @AuditLog(description = "创建AppLicenseModel", type = "update")
    public AppLicenseModel createAppLicenseModel(AppLicenseModel appLicenseModel) {
        return this.appLicenseModelManager.saveOrUpdate(appLicenseModel);
    }

    @AuditLog(description = "更新AppLicenseModel", type = "update")
    public AppLicenseModel updateAppLicenseModel(AppLicenseModel appLicenseModel) {
        AppLicenseModel newAppLicenseModel = this.appLicenseModelManager.copyUpdateProps(appLicenseModel);
        appLicenseModel = appLicenseModelManager.saveOrUpdate(newAppLicenseModel);
        return appLicenseModel;
    }

    @AuditLog(description = "删除AppLicenseModel", type = "update")
    public AppLicenseModel deleteAppLicenseModel(String appLicenseModelId) {
        return this.appLicenseModelManager.delete(appLicenseModelId);
    }

    @AuditLog(description = "createAppLicensePrice", type = "update")
    public AppLicensePrice createAppLicensePrice(AppLicensePrice appLicensePrice) {
        return this.appLicensePriceManager.saveOrUpdate(appLicensePrice);
    }

    @AuditLog(description = "updateAppLicensePrice", type = "update")
    public AppLicensePrice updateAppLicensePrice(AppLicensePrice appLicensePrice) {
        if (appLicensePrice.getId() == null || StringUtils.isEmpty(appLicensePrice.getId())) {
            List<AppLicensePrice> appLicensePrices = this.appLicensePriceManager.getByFilter("appLicenseModelId#EQUAL#"
                    + appLicensePrice.getAppLicenseModelId() + "_&_groupId#EQUAL#" + appLicensePrice.getGroupId());
            if (appLicensePrices.size() > 0) {
                appLicensePrice.setId(appLicensePrices.get(0).getId());
            }
        }
        AppLicensePrice newAppLicensePrice = this.appLicensePriceManager.copyUpdateProps(appLicensePrice);
        return this.appLicensePriceManager.saveOrUpdate(newAppLicensePrice);
    }

    @AuditLog(description = "updateAppLicenseDisPrice", type = "update")
    public AppLicenseDisPrice updateAppLicenseDisPrice(AppLicenseDisPrice appLicenseDisPrice) {
        if (appLicenseDisPrice.getId() == null || StringUtils.isEmpty(appLicenseDisPrice.getId())) {
            List<AppLicenseDisPrice> appLicenseDisPrices = this.appLicenseDisPriceManager.getByFilter("appLicenseModelId#EQUAL#"
                    + appLicenseDisPrice.getAppLicenseModelId() + "_&_groupId#EQUAL#" + appLicenseDisPrice.getGroupId());
            if (appLicenseDisPrices.size() > 0) {
                appLicenseDisPrice.setId(appLicenseDisPrices.get(0).getId());
                AppLicenseDisPrice newAppLicenseDisPrice = this.appLicenseDisPriceManager.copyUpdateProps(appLicenseDisPrice);
                return this.appLicenseDisPriceManager.saveOrUpdate(newAppLicenseDisPrice);
            }
        }
        return this.appLicenseDisPriceManager.saveOrUpdate(appLicenseDisPrice);
    }

    @AuditLog(description = "batchUpdateAppLicensePrice", type = "update")
    public List<AppLicensePrice> batchUpdateAppLicensePrice(List<AppLicensePrice> appLicensePrices) {
        List<AppLicensePrice> result = new ArrayList<>();
        for (AppLicensePrice appLicensePrice : appLicensePrices) {
            if (appLicensePrice.getId() == null || StringUtils.isEmpty(appLicensePrice.getId())) {
                List<AppLicensePrice> target = this.appLicensePriceManager.getByFilter("appLicenseModelId#EQUAL#"
                        + appLicensePrice.getAppLicenseModelId() + "_&_groupId#EQUAL#" + appLicensePrice.getGroupId());
                if (target.size() > 0) {
                    appLicensePrice.setId(target.get(0).getId());
                    AppLicensePrice newAppLicensePrice = this.appLicensePriceManager.copyUpdateProps(appLicensePrice);
                    result.add(this.appLicensePriceManager.saveOrUpdate(newAppLicensePrice));
                } else {
                    result.add(this.appLicensePriceManager.saveOrUpdate(appLicensePrice));
                }
            } else {
                result.add(this.appLicensePriceManager.saveOrUpdate(appLicensePrice));
            }
        }
        return result;
    }

    @AuditLog(description = "batchUpdateAppLicenseDisPrice", type = "update")
    public List<AppLicenseDisPrice> batchUpdateAppLicenseDisPrice(List<AppLicenseDisPrice> appLicenseDisPrices) {
        List<AppLicenseDisPrice> result = new ArrayList<>();
        for (AppLicenseDisPrice appLicenseDisPrice : appLicenseDisPrices) {
            if (appLicenseDisPrice.getId() == null || StringUtils.isEmpty(appLicenseDisPrice.getId())) {
                List<AppLicenseDisPrice> target = this.appLicenseDisPriceManager.getByFilter("appLicenseModelId#EQUAL#"
                        + appLicenseDisPrice.getAppLicenseModelId() + "_&_groupId#EQUAL#" + appLicenseDisPrice.getGroupId());
                if (target.size() > 0) {
                    appLicenseDisPrice.setId(target.get(0).getId());
                    AppLicenseDisPrice newAppLicenseDisPrice = this.appLicenseDisPriceManager.copyUpdateProps(appLicenseDisPrice);
                    result.add(this.appLicenseDisPriceManager.saveOrUpdate(newAppLicenseDisPrice));
                } else {
                    result.add(this.appLicenseDisPriceManager.saveOrUpdate(appLicenseDisPrice));
                }
            } else {
                result.add(this.appLicenseDisPriceManager.saveOrUpdate(appLicenseDisPrice));
            }
        }
        return result;
    }

    @AuditLog(description = "deleteAppLicensePrice", type = "update")
    public AppLicensePrice deleteAppLicensePrice(String appLicensePriceId) {
        return appLicensePriceManager.delete(appLicensePriceId);
    }

    @AuditLog(description = "创建webdavlog", type = "update")
    public WebdavLog createWebdavLog(WebdavLog webdavLog) {
        return this.webdavLogManager.saveOrUpdate(webdavLog);
    }

    @AuditLog(description = "创建3de用户组", type = "update")
    public ThreeDEGroup createThreeDEGroup(ThreeDEGroup threeDEGroup) {
        return this.threeDEGroupManager.saveOrUpdate(threeDEGroup);
    }

    @AuditLog(description = "更新3de用户组", type = "update")
    public ThreeDEGroup updateThreeDEGroup(ThreeDEGroup threeDEGroup) {
        ThreeDEGroup newThreeDEGroup = this.threeDEGroupManager.copyUpdateProps(threeDEGroup);
        threeDEGroup = threeDEGroupManager.saveOrUpdate(newThreeDEGroup);
        return threeDEGroup;
    }

    @AuditLog(description = "删除3de用户组", type = "update")
    public ThreeDEGroup deleteThreeDEGroup(String threeDEGrouplId) {
        return this.threeDEGroupManager.delete(threeDEGrouplId);
    }

    @AuditLog(description = "创建3de用户", type = "update")
    public ThreeDEUser createThreeDEUser(ThreeDEUser threeDEUser) {
        return this.threeDEUserManager.saveOrUpdate(threeDEUser);
    }

    @AuditLog(description = "更新3de用户", type = "update")
    public ThreeDEUser updateThreeDEUser(ThreeDEUser threeDEUser) {
        ThreeDEUser newThreeDEUser = this.threeDEUserManager.copyUpdateProps(threeDEUser);
        threeDEUser = threeDEUserManager.saveOrUpdate(newThreeDEUser);
        return threeDEUser;
    }

    @AuditLog(description = "删除3de用户", type = "update")
    public ThreeDEUser deleteThreeDEUser(String threeDEUserlId) {
        return this.threeDEUserManager.delete(threeDEUserlId);
    }

    @AuditLog(description = "批量授权3de用户", type = "update")
    public String batchUpdateThreeDEUsers(String threeDEGroupId, String authorization) {
        List<User> users = this.userManager.getByFilter("groupId#EQUAL#" + threeDEGroupId);
        for (User user : users) {
            List<Property> properties = propertyManager.getByFilter("targetId#EQUAL#" + user.getId());
            if (properties.size() > 0) {
                Property property = properties.get(0);
                property.setPropValue(authorization);
                propertyManager.saveOrUpdate(property);
            } else {
                List<Business> businesses = businessManager.getByFilter("name#EQUAL#3de租赁业务");
                Property property = new Property();
                property.setPropValue(authorization);
                property.setTargetId(user.getId());
                property.setPropDescri("3de用户授权");
                property.setPropKey("threede_authorization");
                property.setPropType(User.class.getSimpleName());
                property.setBusinessId(businesses.get(0).getId());
                this.propertyManager.saveOrUpdate(property);
            }
        }
        return threeDEGroupId;
    }

    @AuditLog(description = "授权3de用户", type = "update")
    public String authorizeThreeDEUser(String threeDEUserId, String authorization) {
        User user = this.userManager.getById(threeDEUserId);
        List<Property> properties = propertyManager.getByFilter("propKey#EQUAL#threede_authorization_&_targetId#EQUAL#"
                + threeDEUserId);
        List<String> oldAuths = properties.stream().map(property -> property.getPropValue()
        ).collect(Collectors.toList());
        if (properties.size() > 0) {
            Property property = properties.get(0);
            property.setPropValue(authorization);
            propertyManager.saveOrUpdate(property);
        } else {
            List<Business> businesses = businessManager.getByFilter("name#EQUAL#3de租赁业务");
            Property property = new Property();
            property.setPropValue(authorization);
            property.setTargetId(threeDEUserId);
            property.setPropDescri("3de用户授权");
            property.setPropKey("threede_authorization");
            property.setPropType(User.class.getSimpleName());
            property.setBusinessId(businesses.get(0).getId());
            this.propertyManager.saveOrUpdate(property);
        }
        List<String> mods = Arrays.asList(authorization.split(","));
        for (String mod : mods) {
            if (!oldAuths.contains(mod)) {
                wiseRouterHelper.authorizeUser(user.getUsername(), mod);
            }
        }
        for (String mod : oldAuths) {
            if (!mods.contains(mod)) {
                wiseRouterHelper.dAuthorizeUser(user.getUsername(), mod);
            }
        }
        return threeDEUserId;
    }

    @AuditLog(description = "创建3de用户申请", type = "update")
    public ThreeDEApproval createThreeDEApproval(ThreeDEApproval threeDEApproval) {
        return this.threeDEApprovalManager.saveOrUpdate(threeDEApproval);
    }

    @AuditLog(description = "3de用户审批", type = "update")
    public ThreeDEApproval updateThreeDEApproval(ThreeDEApproval threeDEApproval) {
        return this.threeDEApprovalManager.saveOrUpdate(threeDEApproval);
    }

    @AuditLog(description = "删除用户申请", type = "update")
    public ThreeDEApproval deleteThreeDEApproval(String id) {
        return this.threeDEApprovalManager.delete(id);
    }

    @AuditLog(description = "创建值班日历数据", type = "update")
    public DutyCalendar createDutyCalendar(DutyCalendar dutyCalendar) {
        return this.dutyCalendarManager.saveOrUpdate(dutyCalendar);
    }

    @AuditLog(description = "编辑值班日历数据", type = "update")
    public DutyCalendar updateDutyCalendar(DutyCalendar dutyCalendar) {
        List<DutyCalendar> dutyCalendars = this.dutyCalendarManager.getByFilter("date#EQUAL#" + dutyCalendar.getDate());
        if (dutyCalendars.size() > 0) {
            DutyCalendar dutyCalendarNew = dutyCalendars.get(0);
            dutyCalendarNew.setUserId(dutyCalendar.getUserId());
            dutyCalendarNew.setAlias(dutyCalendar.getAlias());
            return this.dutyCalendarManager.saveOrUpdate(dutyCalendarNew);
        } else {
            return this.dutyCalendarManager.saveOrUpdate(dutyCalendar);
        }
    }

    @AuditLog(description = "删除值班日历数据", type = "update")
    public DutyCalendar deleteDutyCalendar(String id) {
        return this.dutyCalendarManager.delete(id);
    }

    @AuditLog(description = "编辑值班日历数据", type = "update")
    public String updateDownloadApprover(String userId, String type, List<String> approverIds) {
        if (approverIds.size() > 0) {
            if ("user".equals(type)) {
                User user = this.userManager.getById(userId);
                List<FileDownloadApprovalMapping> list = this.fileDownloadApprovalMappingManager.getByFilter("userId#EQUAL#" + userId);
                this.fileDownloadApprovalMappingManager.deleteAll(list);
                for (String approverId : approverIds) {
                    User byId = this.userManager.getById(approverId);
                    if (byId.getClassifiedLevel() != null && byId.getClassifiedLevel().compareTo(user.getClassifiedLevel()) >= 0) {
                        FileDownloadApprovalMapping model = new FileDownloadApprovalMapping();
                        model.setType(type);
                        model.setUserId(userId);
                        model.setApprovedUserId(approverId);
                        this.fileDownloadApprovalMappingManager.saveOrUpdate(model);
                    } else {
                        return "无法设置比当前人员密级低的人员作为审批人";
                    }
                }
            } else {
                boolean allReady = true;
                List<User> userList = this.userManager.getByFilter("groupId#EQUAL#" + userId);
                for (String approverId : approverIds) {
                    User approverUser = this.userManager.getById(approverId);
                    // 更改类型为user
                    for (User user : userList) {
                        List<FileDownloadApprovalMapping> allReadySetUsers = this.fileDownloadApprovalMappingManager.getByFilter("userId#EQUAL#" + user.getId() + "_&_approvedUserId#EQUAL#" + approverId);
                        if (allReadySetUsers.size() > 0) {
                            continue;
                        }
                        if (user.getClassifiedLevel() != null && approverUser.getClassifiedLevel() != null) {
                            if (approverUser.getClassifiedLevel().compareTo(user.getClassifiedLevel()) >= 0) {
                                FileDownloadApprovalMapping model = new FileDownloadApprovalMapping();
                                model.setType("user");
                                model.setUserId(user.getId());
                                model.setApprovedUserId(approverId);
                                this.fileDownloadApprovalMappingManager.saveOrUpdate(model);
                            } else {
                                allReady = false;
                            }
                        } else {
                            allReady = false;
                        }
                    }
                }
                if (!allReady) {
                    return "设置部分失败：部分人员密级高于设置的审批人的密级";
                }
            }
        }
        return "true";
    }
}
