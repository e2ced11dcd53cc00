/*
 * Picks the mail account a user should send from, keyed by username. A user's preference record
 * names an account by that account's username. getMailPrefer follows that record to the account
 * and otherwise falls back to the account flagged defaul. setPreferMail replaces all of a user's
 * preference records with one new record.
 */
package com.norvalio.main.module.service;

import com.norvalio.main.api.model.account.User;
import com.norvalio.main.api.model.service.MailAccount;
import com.norvalio.main.api.model.service.MailPrefer;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.service.MailPreferRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MailPreferManager extends BaseManager<MailPrefer, MailPreferRepository> {

    @Autowired
    private MailAccountManager mailAccountManager;

    @Override
    @Autowired
    public void setRepository(MailPreferRepository repository) {
        this.repository = repository;
    }

    /**
     * Only the first preference record is used; if its mail matches no account, the lookup falls
     * through to the default instead of returning null.
     */
    public MailAccount getMailPrefer(User user) {
        List<MailPrefer> mailPrefers = getByFilter("username#EQUAL#" + user.getUsername());
        if(mailPrefers.size() > 0) {
            List<MailAccount> mailAccounts = mailAccountManager.getByFilter("username#EQUAL#" + mailPrefers.get(0).getMail());
            if(mailAccounts.size() > 0) {
                return mailAccounts.get(0);
            }
        }
        // 没有找到将默认邮箱作为首选
        List<MailAccount> mailAccounts = mailAccountManager.getByFilter("defaul#EQUAL#true");
        if(mailAccounts.size() > 0) {
            return mailAccounts.get(0);
        }
        // Null only when there is neither a usable preference nor any account with defaul set to
        // true.
        return null;
    }

    /**
     * Same default lookup as the fallback in getMailPrefer; when several accounts are flagged, the
     * first one returned wins.
     */
    public MailAccount getDefaultMail() {
        List<MailAccount> mailAccounts = mailAccountManager.getByFilter("defaul#EQUAL#true");
        if(mailAccounts.size() > 0) {
            return mailAccounts.get(0);
        }
        return null;
    }

    public void setPreferMail(User user, MailAccount account) {
        List<MailPrefer> mailPrefers = getByFilter("username#EQUAL#" + user.getUsername());
        // Deleting every old record first means this method leaves at most one preference per
        // username, so getMailPrefer's first-record choice is unambiguous.
        this.deleteAll(mailPrefers);

        MailPrefer mailPrefer = new MailPrefer();
        mailPrefer.setUsername(user.getUsername());
        mailPrefer.setMail(account.getUsername());
        this.saveOrUpdate(mailPrefer);
    }
}
