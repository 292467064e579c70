/*
 * Chooses the value setter for one field when a record is converted for the Web API, from the type
 * tag held first in that field's dataTypeMap list. Reference-like tags get setters that need the
 * context and metadata, while entry and sub-head tags get setters that also take the candidate
 * keys and the insert flag. Known scalar tags get setters built with no arguments, and any other
 * tag falls back to K3SkyBaseSetter.
 */
package kd.isc.iscb.platform.core.connector.k3cloudsdk.setter;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.k3cloud.setter.K3CloudBooleanSetter;
import kd.isc.iscb.platform.core.connector.k3cloud.setter.K3CloudDateSetter;
import kd.isc.iscb.platform.core.connector.k3cloud.setter.K3CloudDateTimeSetter;
import kd.isc.iscb.platform.core.connector.k3cloud.setter.K3CloudDecimalSetter;
import kd.isc.iscb.platform.core.connector.k3cloud.setter.K3CloudDoubleSetter;
import kd.isc.iscb.platform.core.connector.k3cloud.setter.K3CloudEnumSetter;
import kd.isc.iscb.platform.core.connector.k3cloud.setter.K3CloudFloatSetter;
import kd.isc.iscb.platform.core.connector.k3cloud.setter.K3CloudIntegerSetter;
import kd.isc.iscb.platform.core.connector.k3cloud.setter.K3CloudLongSetter;
import kd.isc.iscb.platform.core.connector.k3cloud.setter.K3CloudMLStringSetter;
import kd.isc.iscb.platform.core.connector.k3cloud.setter.K3CloudSetter;
import kd.isc.iscb.platform.core.connector.k3cloud.setter.K3CloudStringSetter;
import kd.isc.iscb.platform.core.connector.k3cloudsdk.K3SkyWebApiContext;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class K3SkyDataTypeParser {
    /**
     * Tags matched exactly, case included, that go to K3SkyF7Setter.
     */
    private static final Set<String> f7TypeSet = new HashSet<>(4);

    static {
        f7TypeSet.add("REF");
        f7TypeSet.add("BILLTYPE");
        f7TypeSet.add("UNIT");
        f7TypeSet.add("LOT");
    }

    public static K3CloudSetter getSetter(K3SkyWebApiContext ctx, Map<String, Object> data, Map<Object, List<Object>> dataTypeMap, Map<String, List<String>> judgeFields, String cloudDataKey, Boolean isInsert) {
    	String type = null;
        try{
        	 // A field missing from dataTypeMap, or with an empty type list, throws here and is
        	 // reported as a field not found in the integration object.
        	 type = D.s(dataTypeMap.get(cloudDataKey).get(0));
        }catch(Exception e){
        	throw new IscBizException(String.format(ResManager.loadKDString("对应星空企业版数据源下的集成对象没有找到字段：%s,请确认集成对象数据或业务的正确性。如果是新加的字段,请到集成对象列表,过滤下全名是当前报错实体的集成对象,如存在多个都同步下。", "K3SkyDataTypeParser_4", "isc-iscb-connector-other", new Object[0]), cloudDataKey),e);
        }
        // A field that is present but has a null type tag gets its own message.
        if (null == type)
            throw new IscBizException(String.format(ResManager.loadKDString("字段：%1$s 为：%2$s", "K3SkyDataTypeParser_5", "isc-iscb-connector-other", new Object[0]), cloudDataKey, type));
        // A case-sensitive prefix test, checked first, so any tag beginning with MultiREF, such as
        // MultiREFxyz, goes to the multi-select setter.
        if (type.startsWith("MultiREF")) {
            return new K3SkyMultiREFSetter(ctx, data, dataTypeMap);// 多选
        } else if (f7TypeSet.contains(type)) {// 基础资料等等
            return new K3SkyF7Setter(ctx, dataTypeMap);
        } else if (type.equalsIgnoreCase("ENTRIES")) {// 分录
            return new K3SkyEntriesSetter(ctx, dataTypeMap, judgeFields, isInsert);
        } else if (type.equalsIgnoreCase("SubHeadEntity")) {// 单据头
            return new K3SkySubHeadEntitySetter(ctx, dataTypeMap, judgeFields, isInsert);
        } else if (type.equalsIgnoreCase("ENUM")) {// 枚举
            return new K3CloudEnumSetter();
        } else if (type.equalsIgnoreCase("string")) {// 字符串
            return new K3CloudStringSetter();
        } else if (type.equalsIgnoreCase("ml_string_k3c")) {// 多语言
            return new K3CloudMLStringSetter();
        } else if (type.equalsIgnoreCase("integer")) {// 整型
            return new K3CloudIntegerSetter();
        } else if (type.equalsIgnoreCase("boolean")) {// 布尔
            return new K3CloudBooleanSetter();
        } else if (type.equalsIgnoreCase("float")) {// 浮点
            return new K3CloudFloatSetter();
        } else if (type.equalsIgnoreCase("double")) {// 浮点
            return new K3CloudDoubleSetter();
        } else if (type.equalsIgnoreCase("datetime")) {// 日期时间
            return new K3CloudDateTimeSetter();
        } else if (type.equalsIgnoreCase("decimal")) {// 小数
            return new K3CloudDecimalSetter();
        } else if (type.equalsIgnoreCase("long")) {// 长整
            return new K3CloudLongSetter();
        } else if (type.equalsIgnoreCase("date")) {// 日期
            return new K3CloudDateSetter();
        }
        // An unrecognised tag is not an error; it gets the base setter.
        return new K3SkyBaseSetter(ctx, dataTypeMap);
    }

}
