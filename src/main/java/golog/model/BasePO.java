/*
 * Root of every stored record. It has a document id, mapped through Spring Data's Id annotation,
 * and a creation time that defaults to the moment the object is constructed. Subclasses inherit
 * both fields and their query rules.
 */
package golog.model;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonFormat;

import java.util.Date;

import valrara.FieldDesc;
import valrara.Rule;
import valrara.RuleRepeatHolder;
import valrara.RuleType;

import org.springframework.data.annotation.Id;

public abstract class BasePO {

    /**
     * mongoId is null on a new object until it is assigned.
     */
    @FieldDesc(update = FieldDesc.When.NEVER)
    @Id
    private String mongoId;

    /**
     * JACKSON和FASTJSON两套解析器是独立的,互相会忽略对方认识的注解,故两种格式注解都要标注
     */
    @RuleRepeatHolder({
            // The two rules pair createTimestamp with the query fields createTimeFrom and
            // createTimeTo, using LESS_OR_EQUALS and GREATER_OR_EQUALS. Because createTimestamp is
            // initialised at construction, every new record carries a time even if the setter is
            // never called.
            @Rule(field = "createTimeFrom", type = RuleType.LESS_OR_EQUALS),
            @Rule(field = "createTimeTo", type = RuleType.GREATER_OR_EQUALS)
    })
    @FieldDesc(update = FieldDesc.When.NEVER)
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    @JSONField(format = "yyyy-MM-dd HH:mm:ss")
    private Date createTimestamp = new Date();

    public String getMongoId() {
        return mongoId;
    }

    public void setMongoId(String mongoId) {
        this.mongoId = mongoId;
    }


    public Date getCreateTimestamp() {
        return createTimestamp;
    }

    public void setCreateTimestamp(Date createTimestamp) {
        this.createTimestamp = createTimestamp;
    }

}
