package com.dalvinia.pay_library.okhttp;

/**
 * @Desc:    环境类型
 */
public enum EnvType {
    /**
     * Declaration order fixes ordinal(): QA is 0, PRE is 1, PROD is 2.
     */
    QA,//测试环境
    PRE,//预发环境
    PROD//生产环境
}
