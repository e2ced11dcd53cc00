package com.norvalio.external.VO;

import lombok.Data;

@Data
public class JobSubmitVO {
    // 应用Code
    private String appCode;
    // 基准路径
    private String basePath;
    // 批次Key
    private String batchKey;
    // 批次名称
    private String batchName;
    // 批次号
    private Integer batchNo;
    // 命令
    private String[] cmd;
    // 作业描述
    private String jobDesc;
    // 作业名称
    private String jobName;
    // 作业安全等级
    private String jobSecurityLevel;
    // 延迟删除文件小时
    private Integer lazyDeleteFileHour;
    // 主文件路径
    private String mainFilePath;
    // 模型
    private String model;
    // 输出路径
    private String outputPath;
    // 参数
    private String[] params;
    // 父作业ID
    private String parentJobId;
    // 待变更队列分钟数
    private Integer pendingChangeQueueMinutes;
    // 项目ID
    private Integer projectId;
    // 队列
    private String queue;
    // 队列名称
    private String queueName;
    // 版本
    private String version;
}
