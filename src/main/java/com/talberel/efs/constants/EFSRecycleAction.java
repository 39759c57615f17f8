/*
 * Recycle actions; only one action, doDelete, is declared.
 */
package com.talberel.efs.constants;

/**
 * 删除策略.
 */
public enum EFSRecycleAction
{
    doDelete,
}
