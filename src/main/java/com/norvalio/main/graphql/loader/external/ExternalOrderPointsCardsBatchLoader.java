/*
 * Returns one Card per key, matching each key against a card's pointsId. All cards for the batch
 * come from a single filter query and are grouped by pointsId. The keys are then walked in order,
 * so each output slot lines up with its key.
 */
package com.norvalio.main.graphql.loader.external;

import com.norvalio.main.api.model.external.card.Card;
import com.norvalio.main.module.external.card.CardManager;
import com.norvalio.main.setting.graphql.GraphQLBatchDataLoader;
import com.norvalio.main.setting.graphql.GraphQLDataLoader;
import com.norvalio.main.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

@GraphQLDataLoader
public class ExternalOrderPointsCardsBatchLoader extends GraphQLBatchDataLoader<String, Card> {
    @Autowired
    private CardManager cardManager;

    @Override
    public List<Card> queryData(List<String> keys) {
        List<Card> result = new ArrayList<>();

        List<Card> cards = cardManager.getByFilter("pointsId#IN#" + StringUtil.join(keys));

        Map<String, List<Card>> dataMap = cards.stream().collect(Collectors.groupingBy(Card::getPointsId));

        for (String key : keys) {
            if (dataMap.containsKey(key)) {
                // When several cards share a pointsId, only the first one the manager returned is
                // used.
                result.add(dataMap.get(key).get(0));
            } else {
                // null holds the slot for a key with no card, which keeps result and keys the same
                // length.
                result.add(null);
            }
        }

        return result;
    }
}
