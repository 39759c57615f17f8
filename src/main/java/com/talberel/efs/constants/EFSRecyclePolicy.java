package com.talberel.efs.constants;

/**
 * 重用策略.
 * <p> reduceByTime 每天凌晨扫描Bucket内所有的文件，若发现存在过期的文件，则删除该文件.
 */
public enum EFSRecyclePolicy {
    /**
     * Ordinals are 0 and 1 in this order, and reordering swaps them.
     */
    reduceByTime,
    reduceByRatio
}
