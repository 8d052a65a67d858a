package com.alibaba.pdns.task;

/**
 * 任务配置
 */
public class TaskConfig {
}
