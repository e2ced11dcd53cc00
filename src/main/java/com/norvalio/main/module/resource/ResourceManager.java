/*
 * Base for the resource managers: each subclass maps its resource to a UserResourceHistory in
 * convertToHistory. deleteListenter receives a resource being deleted, converts it and saves the
 * result through UserResourceHistoryManager, and any Exception is logged rather than passed on.
 */
package com.norvalio.main.module.resource;

import com.norvalio.main.api.model.common.IdColumn;
import com.norvalio.main.api.model.resource.UserResourceHistory;
import com.norvalio.main.api.service.BaseManager;
import com.norvalio.main.dao.common.BaseRepository;
import com.norvalio.main.utils.SpringContextHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 资源管理抽象类，
 * <p>
 * 资源管理类继承于该类，用于在删除资源时自动保存资源历史记录。
 */
public abstract class ResourceManager<T extends IdColumn, M extends BaseRepository<T>> extends BaseManager<T, M> {
    /**
     * The logger is named after ResourceManager, not the subclass, so every subclass logs under
     * this one name.
     */
    private Logger logger = LoggerFactory.getLogger(ResourceManager.class);

    /**
     * Answers true for every subclass, since all of them share the history-saving deleteListenter
     * below.
     */
    @Override
    public boolean isDeleteMonitorable() {
        return true;
    }

    /**
     * 删除资源时创建资源历史记录
     *
     * @param resource 正在删除的资源
     */
    @Override
    public void deleteListenter(T resource) {
        // Any Exception from conversion or saving is caught here, so a failed history write is
        // logged instead of reaching the caller of the hook.
        try {
            UserResourceHistory resourceHistory = convertToHistory(resource);
            // A subclass may return null to skip saving history for a resource.
            if (resourceHistory != null) {
                // The history manager is fetched from the Spring context when needed.
                UserResourceHistoryManager userResourceHistoryManager = SpringContextHelper.getBean(UserResourceHistoryManager.class);
                userResourceHistoryManager.saveOrUpdate(resourceHistory);
            }
        } catch (Exception e) {
            // Only the exception message is logged, without the stack trace.
            logger.error(String.format("保存资源关系历史失败，%s", e.getMessage()));
        }
    }

    /**
     * 转换为历史对象
     *
     * @param resource 正在删除的资源
     * @return 对应的历史对象
     */
    protected abstract UserResourceHistory convertToHistory(T resource);
}
