/*
 * Batch-loads the messages of many users for the GraphQL layer in one query. The filter keeps
 * messages whose stype is not announcement_notify and whose userId is among the keys. The matches
 * are grouped by user id and passed, with the keys and a fresh empty list, to the inherited
 * convertResult.
 */
package com.norvalio.main.graphql.loader.account;

import com.norvalio.main.api.model.common.Message;
import com.norvalio.main.module.common.MessageManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class UserMessagesBatchLoader extends GraphQLBatchDataLoader<String, List<Message>> {
    @Autowired
    private MessageManager messageManager;

    @Override
    public List<List<Message>> queryData(List<String> keys) {
        List<Message> messages = this.messageManager.getByFilter("stype#NOT_EQUAL#announcement_notify_&_userId#IN#" + StringUtil.join(keys));
        // groupingBy creates entries only for user ids that have at least one matching message, so
        // other keys are absent from this map.
        Map<String, List<Message>> messagesMap = messages.stream().collect(Collectors.groupingBy(Message::getUserId));
        return convertResult(keys, messagesMap, new ArrayList<>());
    }
}
