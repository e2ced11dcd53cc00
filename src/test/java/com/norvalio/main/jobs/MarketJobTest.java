/*
 * Checks through GraphQL that a model tree node cannot be deleted while it has children or holds a
 * shared model. It builds a root and a child, files an approved model under the child, and deletes
 * in the only order that succeeds.
 */
package com.norvalio.main.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.norvalio.main.ServiceTest;

/** Shared models filed in model trees. */
class MarketJobTest extends ServiceTest {

	/**
	 * A random eight-character suffix, computed once for the class, keeps node and model names
	 * unique between runs.
	 */
	private static final String S = UUID.randomUUID().toString().substring(0, 8);

	private static String node(String name, String parentId) throws Exception {
		return graphql("mutation{ createModelTree(modelTree:{ treeNode:\"" + name + "\", parentId:\"" + parentId + "\", nodePath:\"/" + name
				+ "\" }){ id } }", null).at("/createModelTree/id").asText();
	}

	private static boolean deleteNode(String id) throws Exception {
		// A refused deletion returns deleteModelTree as null, so true means the node was deleted.
		return !graphql("mutation{ deleteModelTree(modelTreeId:\"" + id + "\"){ id } }", null).get("deleteModelTree").isNull();
	}

	@Test
	void modelTreeKeepsNodesThatHoldModelsOrChildren() throws Exception {
		// Parent id "0" makes this node a root.
		String root = node("root-" + S, "0");
		String child = node("child-" + S, root);
		String model = graphql("mutation{ createShareModel(shareModel:{ title:\"m-" + S + "\", globalTreeId:\"" + child
				+ "\", shareGlobalMoney:3.5, approved:0 }){ id } }", null).at("/createShareModel/id").asText();
		// The model is created unapproved and then approved with advice.
		graphql("mutation{ updateShareModel(shareModel:{ id:\"" + model + "\", approved:1, approveAdvice:\"ok\" }){ id } }", null);
		JsonNode shared = graphql("{ shareModels(filterStr:\"globalTreeId#EQUAL#" + child + "\"){ title approved shareGlobalMoney } "
				+ "modelTrees(filterStr:\"parentId#EQUAL#" + root + "\"){ id } }", null);
		assertEquals(1, shared.at("/shareModels/0/approved").asInt());
		assertEquals(3.5, shared.at("/shareModels/0/shareGlobalMoney").asDouble());
		assertEquals(child, shared.at("/modelTrees/0/id").asText());

		assertTrue(!deleteNode(root), "a node with children stays");
		assertTrue(!deleteNode(child), "a node holding a model stays");
		graphql("mutation{ deleteShareModel(shareModelId:\"" + model + "\"){ id } }", null);
		assertTrue(deleteNode(child));
		assertTrue(deleteNode(root));
		// The IN filter takes comma-separated ids; neither node is left.
		assertEquals(0, graphql("{ modelTrees(filterStr:\"id#IN#" + root + "," + child + "\"){ id } }", null).get("modelTrees").size());
	}
}
