/*
 * Holds one application record as a JPA entity in the c_cae_app table, and Hibernate caches it
 * with a read-write strategy. Plain string ids tie each row to a region, a zone and a para cloud,
 * and each of these ids is indexed for lookup. A non-persistent isDirect flag stays on the object
 * for in-memory use only. Apart from remoteId and isDirect, every field is a nullable wrapper or
 * string, and the class performs no validation or conversion.
 */
package com.norvalio.main.api.model.paracloud;

import com.norvalio.main.api.model.common.IdColumn;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Index;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * regionId, zoneId and paraCloudId each get their own single-column index, so queries that filter
 * on one of them can use it. These links are ordinary string columns, not JPA relations, so no
 * foreign key or cascade ties a row to its para cloud.
 */
@Entity
@Table(name = "c_cae_app", uniqueConstraints = @UniqueConstraint(columnNames = {"id"}),
        indexes = {@Index(columnList = "regionId"),@Index(columnList = "zoneId"),@Index(columnList = "paraCloudId")})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class CaeApp extends IdColumn{
    // remoteId is a primitive long, so a new instance starts at 0 rather than null, and Hibernate
    // cannot load a NULL from its column into this field.
    @Column
    private long remoteId;
    @Column
    private String code;
    @Column
    private String name;
    @Column
    private String type;
    @Column
    private String tags;
    @Column
    private String renderType;
    @Column
    private Boolean hideInStore;
    @Column
    private String version;
    @Column
    private String appUrl;
    @Column
    private String webUrl;
    @Column
    private String iconPath;
    @Column
    private String imgUrl;
    @Column
    private String description;
    @Column
    private String useDescription;
    @Column
    private Integer seq;
    // Unlike in Profile and ParaCloud, createTime and updateTime are stored as Long numbers rather
    // than datetime columns, so any conversion to a date happens outside this class.
    @Column
    private Long createTime;
    @Column
    private Long updateTime;
    @Column
    private String from1;
    @Column
    private Boolean released;
    @Column
    private Boolean allPlatform;
    @Column
    private Boolean isPublic;
    @Column
    private String category;
    @Column
    private Boolean publish;
    //region
    @Column
    private String regionId;
    //zone
    @Column
    private String zoneId;
    //para cloud id
    @Column
    private String paraCloudId;

    // @Transient keeps isDirect out of the table. Every instance, including one Hibernate loads
    // from a row, starts with false and holds true only while that object lives after
    // setDirect(true).
    @Transient
    private boolean isDirect=false;

    public long getRemoteId() {
        return remoteId;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getTags() {
        return tags;
    }

    public String getRenderType() {
        return renderType;
    }

    public Boolean getHideInStore() {
        return hideInStore;
    }

    public String getVersion() {
        return version;
    }

    public String getAppUrl() {
        return appUrl;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public String getIconPath() {
        return iconPath;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public String getDescription() {
        return description;
    }

    public String getUseDescription() {
        return useDescription;
    }

    public Integer getSeq() {
        return seq;
    }

    public Long getCreateTime() {
        return createTime;
    }

    public Long getUpdateTime() {
        return updateTime;
    }

    public String getFrom1() {
        return from1;
    }

    public Boolean getReleased() {
        return released;
    }

    public Boolean getAllPlatform() {
        return allPlatform;
    }

    // Because the getter is named getIsPublic, bean-based tools see a property named isPublic,
    // unlike the transient flag below.
    public Boolean getIsPublic() {
        return isPublic;
    }

    public String getCategory() {
        return category;
    }

    public Boolean getPublish() {
        return publish;
    }

    public String getRegionId() {
        return regionId;
    }

    public String getZoneId() {
        return zoneId;
    }

    public String getParaCloudId() {
        return paraCloudId;
    }

    // This getter and setDirect follow the boolean is-getter convention, so bean-based tools see
    // this flag as a property named direct, not isDirect.
    public boolean isDirect() {
        return isDirect;
    }

    // The parameter is a primitive, so callers cannot clear remoteId; zero is the closest empty
    // value.
    public void setRemoteId(long remoteId) {
        this.remoteId = remoteId;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public void setRenderType(String renderType) {
        this.renderType = renderType;
    }

    public void setHideInStore(Boolean hideInStore) {
        this.hideInStore = hideInStore;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setAppUrl(String appUrl) {
        this.appUrl = appUrl;
    }

    public void setWebUrl(String webUrl) {
        this.webUrl = webUrl;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setUseDescription(String useDescription) {
        this.useDescription = useDescription;
    }

    public void setSeq(Integer seq) {
        this.seq = seq;
    }

    // Accepts any Long, including null; no unit or range is checked here.
    public void setCreateTime(Long createTime) {
        this.createTime = createTime;
    }

    public void setUpdateTime(Long updateTime) {
        this.updateTime = updateTime;
    }

    public void setFrom1(String from1) {
        this.from1 = from1;
    }

    public void setReleased(Boolean released) {
        this.released = released;
    }

    public void setAllPlatform(Boolean allPlatform) {
        this.allPlatform = allPlatform;
    }

    public void setIsPublic(Boolean isPublic) {
        this.isPublic = isPublic;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setPublish(Boolean publish) {
        this.publish = publish;
    }

    // Nothing here checks that regionId, zoneId or paraCloudId refer to existing records; any
    // string, including null, is accepted.
    public void setRegionId(String regionId) {
        this.regionId = regionId;
    }

    public void setZoneId(String zoneId) {
        this.zoneId = zoneId;
    }

    public void setParaCloudId(String paraCloudId) {
        this.paraCloudId = paraCloudId;
    }

    public void setDirect(boolean direct) {
        isDirect = direct;
    }

    // Sets all twenty-seven fields in declaration order, including the transient isDirect, but
    // assigns no id itself. Many String and Boolean parameters sit next to each other, so a
    // swapped argument still compiles, and calls must follow the order shown.
    public CaeApp(long remoteId,
                  String code,
                  String name,
                  String type,
                  String tags,
                  String renderType,
                  Boolean hideInStore,
                  String version,
                  String appUrl,
                  String webUrl,
                  String iconPath,
                  String imgUrl,
                  String description,
                  String useDescription,
                  Integer seq,
                  Long createTime,
                  Long updateTime,
                  String from1,
                  Boolean released,
                  Boolean allPlatform,
                  Boolean isPublic,
                  String category,
                  Boolean publish,
                  String regionId,
                  String zoneId,
                  String paraCloudId,
                  boolean isDirect) {
        this.remoteId = remoteId;
        this.code = code;
        this.name = name;
        this.type = type;
        this.tags = tags;
        this.renderType = renderType;
        this.hideInStore = hideInStore;
        this.version = version;
        this.appUrl = appUrl;
        this.webUrl = webUrl;
        this.iconPath = iconPath;
        this.imgUrl = imgUrl;
        this.description = description;
        this.useDescription = useDescription;
        this.seq = seq;
        this.createTime = createTime;
        this.updateTime = updateTime;
        this.from1 = from1;
        this.released = released;
        this.allPlatform = allPlatform;
        this.isPublic = isPublic;
        this.category = category;
        this.publish = publish;
        this.regionId = regionId;
        this.zoneId = zoneId;
        this.paraCloudId = paraCloudId;
        this.isDirect = isDirect;
    }

    // JPA uses this no-argument constructor when it builds instances from rows. isDirect then
    // holds its false initialiser and remoteId holds 0 until Hibernate fills the persistent
    // fields.
    public CaeApp() {
    }
}
