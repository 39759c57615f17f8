package com.talberel.efs.constants;

/**
 * efsSetOption and efsGetOption take the option as a plain int, so keep this order.
 */
public enum EFSOption {
    efsConcurrent,		//并发请求数
    efsBufferSize,		//缓冲区大小，多少MB
    efsTimeOut,		//连接超时时间
    efsLogOutput,		//是否输出日志；1 -- 输出；其它-- 不输出
    efsLogLevel,		//日志等级；reserved; FATALF为1；ERRORF为2；WARNF为3；INFOF为4；TRACEF为5；DEBUGF为6
    efsRwMode,		//读写模式 0 读写模式， 1 高性能读模式（可实现异步）
    efsSmallFileBufferSize		//小文件IO缓存大小
}
