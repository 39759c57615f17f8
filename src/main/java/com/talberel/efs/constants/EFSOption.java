/*
 * Option IDs; File passes ordinal(), so declaration order fixes each number sent to the library.
 */
package com.talberel.efs.constants;

//////////////////////////////////////////////////////////////////////////////////////////////////
// EFSOption
/**
 * 选项, 用于配置参数
 */
public enum EFSOption
{
    efsConcurrent,
    efsBufferSize, /*文件大于该阈值写完后立即提交*/
    efsTimeOut, /*超时时间*/
    efsLogOutput,
    efsLogLevel,
    efsRwMode,
    efsSmallFileBufferSize,
    efsBufferMode
}
