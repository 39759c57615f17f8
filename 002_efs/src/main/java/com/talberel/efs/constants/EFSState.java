package com.talberel.efs.constants;

/**
 * Declaration order fixes each ordinal, so reordering changes the ordinal() values.
 */
public enum EFSState {
    efsStateInit,//初始化连接中状态
    efsStateNormal,//正常状态
    efsStateException//异常状态
}
