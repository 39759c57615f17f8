package com.talberel.efs.constants;

/**
 * Ordinals follow declaration order, so new constants belong at the end.
 */
public enum EFSAccessPrivilege {
    privilegePrivate,//私有
    privilegeRead,//读
    privilegeWrite//写
}
