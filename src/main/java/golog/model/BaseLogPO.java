/*
 * Abstract log base that adds an app name, a uuid and a duration in mills to BasePO's id and
 * creation time. The app name is filled from RuntimeConfig when the object is built.
 */
package golog.model;

import golog.config.RuntimeConfig;

import valrara.FieldDesc;
import valrara.Rule;

public abstract class BaseLogPO extends BasePO {

    /**
     * 应用名,默认取运行配置中的基础包名
     */
    @Rule
    @FieldDesc(update = FieldDesc.When.NEVER, index = FieldDesc.Index.NO)
    private String app = RuntimeConfig.current().getBasePackage();
    /**
     * uuid, like app, carries a Rule with no arguments. It stays null until setUuid is called.
     */
    @Rule
    @FieldDesc(update = FieldDesc.When.NEVER)
    private String uuid;
    /**
     * 耗时
     */
    @FieldDesc(update = FieldDesc.When.NEVER, index = FieldDesc.Index.YES)
    private Long mills;

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * mills is a boxed Long and stays null until set. StackLog.of sets it only when both enter and
     * exit times exist.
     */
    public Long getMills() {
        return mills;
    }

    public void setMills(Long mills) {
        this.mills = mills;
    }

}
