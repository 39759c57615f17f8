package com.talberel.efs.constants;

/**
 * reserved keeps FATALF at ordinal 1, matching the efsLogLevel values listed in EFSOption.
 */
public enum EFSLogLevel {
    reserved, // 保留字段
    FATALF,	// 输出严重错误日志
    ERRORF,	// 输出一般错误日志
    WARNF,	// 输出警告信息
    INFOF,	// 输出一般信息，如跟踪信息
    TRACEF,	// 输出一般跟踪信息
    DEBUGF	// 输出调试信息
}
