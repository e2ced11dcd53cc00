/*
 * Serves announcements as JSON under /api/announcement. getAllAnnouncements returns every
 * announcement. getAllAnnouncementsByExpTime keeps only the unexpired ones visible to the
 * logged-in user, either because they target all users or because an AnnouncementUsers row links
 * them to that user. Both methods map each entity to the same six fields, with dates formatted to
 * the minute. addAnnouncement only fills in fields on the bound object and returns it.
 */
package com.norvalio.main.rest;

import com.norvalio.main.api.model.protal.Announcement;
import com.norvalio.main.api.model.protal.AnnouncementUsers;
import com.norvalio.main.module.protal.AnnouncementManager;
import com.norvalio.main.module.protal.AnnouncementUsersManager;
import com.norvalio.main.setting.SystemConfig;
import com.norvalio.main.utils.DateUtil;
import com.norvalio.main.utils.JWTHelper;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

@RequestMapping("/api/announcement")
@RestController
public class AnnouncementRestApi {

    private Logger logger = LoggerFactory.getLogger(AnnouncementRestApi.class);

    @Autowired
    private SystemConfig systemConfig;

    @Autowired
    private AnnouncementManager announcementManager;

    @Autowired
    private AnnouncementUsersManager announcementUsersManager;

    @Autowired
    RestTemplate restTemplate;

    @RequestMapping(value = "/getAllAnnouncements", produces = MediaType.APPLICATION_JSON_VALUE, method = RequestMethod.GET)
    public ResponseBean getAllAnnouncements() {
        List<Announcement> result = announcementManager.findAll();
        List<JSONObject> announceListObj  = result.stream().map(announcement -> {
            JSONObject obj = new JSONObject();
            obj.put("user", announcement.getUser());
            obj.put("category", announcement.getCategory());
            obj.put("title", announcement.getTitle());
            obj.put("descri", announcement.getDescri());
            // The pattern yyyy-MM-dd HH:mm drops seconds; how a null expiry is formatted is left
            // to DateUtil.
            obj.put("expireTime", DateUtil.formatDate(announcement.getExpireTime(), "yyyy-MM-dd HH:mm"));
            obj.put("createTime", DateUtil.formatDate(announcement.getCreateTime(), "yyyy-MM-dd HH:mm"));
            return obj;
        }).collect(Collectors.toList());
        return new ResponseBean(200, true, "complete", announceListObj);
    }

    @RequestMapping(value = "/getAllAnnouncementsByExpTime", produces = MediaType.APPLICATION_JSON_VALUE, method = RequestMethod.GET)
    public ResponseBean getAllAnnouncementsByExpTime() {
        // Without a logged-in user, the request gets a body with code 500, success false and the
        // message 未登录 instead of data.
        if (JWTHelper.getLoginUser().getUser() != null) {
            List<Announcement> result = announcementManager.findAll();
            List<JSONObject> announceListObj;
            // Date.before is strict, so an announcement expiring at exactly this moment is already
            // excluded. One without an expiry time has not expired.
            List<Announcement> announcements = result.stream().filter((announcement) -> announcement.getExpireTime() == null || new Date().before(announcement.getExpireTime())).collect(Collectors.toList());
            List<Announcement> announcementsByFilter = announcements.stream().filter(announcement -> {
                // Announcements for all users skip the per-user lookup.
                if (announcement.getAllUsers()) {
                    return true;
                } else {
                    // Runs one query per targeted announcement, matching both the announcement id
                    // and the logged-in user's id; any matching row makes the announcement
                    // visible.
                    List<AnnouncementUsers> byFilter = announcementUsersManager.getByFilter("announcementId#EQUAL#" + announcement.getId() + "_&_user#EQUAL#" + JWTHelper.getLoginUser().getUser().getId());
                    return byFilter.size() > 0;
                }
            }).collect(Collectors.toList());
            // Same field mapping as getAllAnnouncements, applied after both filters.
            announceListObj = announcementsByFilter.stream().map(announcement -> {
                JSONObject obj = new JSONObject();
                obj.put("user", announcement.getUser());
                obj.put("category", announcement.getCategory());
                obj.put("title", announcement.getTitle());
                obj.put("descri", announcement.getDescri());
                obj.put("expireTime", DateUtil.formatDate(announcement.getExpireTime(), "yyyy-MM-dd HH:mm"));
                obj.put("createTime", DateUtil.formatDate(announcement.getCreateTime(), "yyyy-MM-dd HH:mm"));
                return obj;
            }).collect(Collectors.toList());
            return new ResponseBean(200, true, "complete", announceListObj);
        } else {
            return new ResponseBean(500, false, "未登录", null);
        }
    }

    @RequestMapping(value = "/addAnnouncement/{category}", produces = MediaType.APPLICATION_JSON_VALUE, method = RequestMethod.POST)
    public Announcement addAnnouncement(@PathVariable("category") String category, Announcement newAnnouncement) {
        newAnnouncement.setCreateTime(new Date());
        newAnnouncement.setCategory(category);
        newAnnouncement.setDescri("");
        newAnnouncement.setTitle("");
        return newAnnouncement;
    }
}
