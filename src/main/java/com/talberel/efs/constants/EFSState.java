package com.talberel.efs.constants;

////////////////////////////////////////////////////////////////////////////////////////////
// EFSState
/**
 * EFS 状态
 */
public enum EFSState
{
    /**
     * Ordinals 0 to 3 follow declaration order, and inserting a constant shifts those after it.
     */
    efsStateInit,      /*EFS初始化中*/
    efsStateNormal,    /*EFS状态正常*/
    efsStateException, /*EFS异常*/
    efsStateError,     /*EFS错误*/
}
