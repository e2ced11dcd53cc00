/*
 * Registers this JVM as an ephemeral sequential child under /wiseclouds in ZooKeeper and treats
 * the child with the lowest sequence number as the master. getZooKeeperClient lazily builds one
 * shared Curator client from the SystemConfig bean, and registeNode and isMaster create it on
 * first use. When the session is lost, a listener waits for reconnection and registers again,
 * since ephemeral children vanish with their session. This node can only be master after
 * registeNode has succeeded.
 */
package com.norvalio.main.utils;

import com.norvalio.main.setting.SystemConfig;

import java.util.List;
import java.util.UUID;

import org.apache.curator.RetryPolicy;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.state.ConnectionState;
import org.apache.curator.framework.state.ConnectionStateListener;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZooDefs;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * NODE_ID is fixed per JVM: 8 hex characters from a UUID. isMaster relies on that exact length to
 * split child names.
 */
public class ZooKeeperHelper {

    //registe node
    public static final String NODE_ID = generateShortUuid();
    private static final Logger logger = LoggerFactory.getLogger(ZooKeeperHelper.class);
    /**
     * Persistent parent under which every node's ephemeral child is created.
     */
    public static final String NODE_STATE = "/wiseclouds";
    /**
     * Volatile so a client set by one thread is seen by the unsynchronized null checks in
     * registeNodeOrThrow and isMaster.
     */
    private static volatile CuratorFramework client = null;  // 保持全局唯一实例


    /**
     * 生成包含8位字符的唯一标识
     *
     * @return 生成的唯一标识
     */
    public static String generateShortUuid() {
        // 生成UUID
        String uuid = UUID.randomUUID().toString();

        // 去掉UUID中的破折号
        String shortUuid = uuid.replace("-", "");

        // 返回前8个字符
        return shortUuid.substring(0, 8);
    }

    // 获取 ZooKeeper 客户端连接
    public static synchronized CuratorFramework getZooKeeperClient() {
        // Returns the existing client; the method is synchronized, so concurrent first calls build
        // only one.
        if (client != null) {
            return client;
        }

        // Needs the Spring context to be running, so the first call must come after startup.
        SystemConfig systemConfig = SpringContextHelper.getBean(SystemConfig.class);

        // 创建重试策略
        RetryPolicy retryPolicy = new ExponentialBackoffRetry(1000, 5);

        // 创建 ZooKeeper 客户端连接
        CuratorFramework newClient = CuratorFrameworkFactory.builder()
                .connectString(systemConfig.getZookeeper())
                .sessionTimeoutMs(80000)
                .connectionTimeoutMs(150000)
                .retryPolicy(retryPolicy)
                .build();

        // 启动 ZooKeeper 客户端
        newClient.start();

        // Only LOST is acted on; SUSPENDED and RECONNECTED states pass through without action.
        newClient.getConnectionStateListenable().addListener(new ConnectionStateListener() {
            @Override
            public void stateChanged(CuratorFramework client, ConnectionState newState) {
                if (newState == ConnectionState.LOST) {
                    logger.error("ZooKeeper Session连接超时！");
                    while (true) {
                        try {
                            logger.info("ZooKeeper集群重新连接中...");
                            // Blocks up to the 150,000 ms connection timeout; a false result loops
                            // and waits again.
                            if (client.getZookeeperClient().blockUntilConnectedOrTimedOut()) {
                                logger.info("ZooKeeper集群重连成功");
                                // Re-registers because the old ephemeral child was removed when
                                // the session expired.
                                registeNodeOrThrow();
                                break;
                            }
                        } catch (InterruptedException e) {
                            logger.error("ZooKeeper集群重连失败：{}", e.getMessage());
                            break;
                        } catch (Exception e) {
                            logger.error("ZooKeeper集群重连失败：{}", e.getMessage());
                        }
                    }
                }
            }
        });

        // Published only after start and listener setup, so other callers never see a half-built
        // client.
        client = newClient;
        return client;
    }

    /**
     * Server要进行的事务:注册中心
     */
    public static void registeNode() {
        // Swallows and logs every failure; callers that need to know use registeNodeOrThrow.
        try {
            registeNodeOrThrow();
        } catch (Exception e) {
            logger.error("ensureNodePath error: {}", e.getMessage());
        }
    }

    private static void registeNodeOrThrow() throws Exception {
        {
            if (client == null) {
                client = getZooKeeperClient();
            }
            // Creates the persistent parent if absent, so the first node to start sets up the
            // path.
            if (client.checkExists().forPath(NODE_STATE) == null) {
                client.create().creatingParentContainersIfNeeded().withMode(CreateMode.PERSISTENT).withACL(ZooDefs.Ids.OPEN_ACL_UNSAFE)
                        .forPath(NODE_STATE, "norvalio nodes".getBytes());
            }
            boolean registered = false;
            // Skips creation when a child already starts with NODE_ID, so repeated calls do not
            // add duplicates for this JVM.
            for (String child : client.getChildren().forPath(NODE_STATE)) {
                if (child.startsWith(NODE_ID)) {
                    registered = true;
                    break;
                }
            }
            if (!registered) {
                // ZooKeeper appends a 10-digit counter, so "a1b2c3d4" becomes a child such as
                // "a1b2c3d40000000007".
                client.create().creatingParentContainersIfNeeded().withMode(CreateMode.EPHEMERAL_SEQUENTIAL).withACL(ZooDefs.Ids.OPEN_ACL_UNSAFE)
                        .forPath(NODE_STATE + '/' + NODE_ID, "norvalio node".getBytes());
            }
        }
    }

    /**
     * 判断是不是主节点
     *
     * @return boolean
     */
    public static boolean isMaster() {
        try {
            if (client == null) {
                client = getZooKeeperClient();
            }
            List<String> nodes = client.getChildren().forPath(NODE_STATE);
            String node_name = "";
            int node_weight = Integer.MAX_VALUE;
            // Children "a1b2c3d40000000007" and "e5f6a7b80000000003" give weights 7 and 3, so
            // "e5f6a7b8" is master and a node with "a1b2c3d4" gets false.
            for (String node : nodes) {
                int node_num = Integer.parseInt(node.substring(NODE_ID.length()));
                if (node_weight > node_num) {
                    //找最小值
                    node_weight = node_num;
                    node_name = node;
                }
            }
            // No children means no master, so the result is false.
            if (node_name.isEmpty()) {
                return false;
            }
            return node_name.substring(0, NODE_ID.length()).compareTo(NODE_ID) == 0;
        } catch (Exception e) {
            logger.error("isMaster error: {}", e.getMessage());
            return false;
        }

    }

}
