/*
 * Builds an enum description map (full_name, name, type, title, table_name, consts) from the Web
 * API. getEnumInfo takes either a bare enum id, looked up as BOS_EnumBill rows, or an
 * entity.entry.field name, whose form metadata is fetched and searched for that field. A field
 * with inline Extends items is described directly; a field that points to an EnumObjectId falls
 * back to the enum-id lookup. Both paths give maps of the same shape, with consts numbered from 1
 * in source order.
 */
package kd.isc.iscb.platform.core.connector.k3cloudsdk.metadata;

import com.kingdee.bos.webapi.sdk.K3CloudApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.isc.iscb.platform.core.connector.k3cloudsdk.K3SkyWebApiContext;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.Script;

public class K3CloudEnumInfo {

    @SuppressWarnings("unchecked")
	public static Map<String, Object> getEnumInfo(K3SkyWebApiContext ctx, String name) {
        K3CloudApi cloudApi = ctx.getApi();
        // A name with no dot is an enum id; exactly one dot is rejected; three or more parts use
        // the first three, so a.b.c.d is read as a, b, c.
        String[] split = name.split("\\.");
        Map<String, Object> enumInfo = null;
        if (split.length == 2) {
            throw new IscBizException(String.format(ResManager.loadKDString("%1$s可能是非法的星空企业版枚举类集成对象全名，请检查。", "K3CloudEnumInfo_0", "isc-iscb-connector-other", new Object[0]), name));
        } else if (split.length < 2) {
            // 枚举
            enumInfo = getEnumByEnumId(cloudApi, name);
        } else {
            // 按实体、分录、字段查询枚举
            enumInfo = getEnumByEntityId(cloudApi, split[0], split[1], split[2]);
        }
        return enumInfo;
    }

    private static Map<String, Object> getEnumByEnumId(K3CloudApi cloudApi, Object enumId) {
        // This column order fixes the indexes used by getEnum and getEnumConsts: 0 enum id, 1 enum
        // name, 2 value, 3 caption.
        String fieldKeys = "fid, fname, fvalue, FCaption";
        String filterValue = "fid = '" + escapeQuote(enumId) + "'";
        Map<String, Object> param = new HashMap<String, Object>(3);
        param.put("FormId", "BOS_EnumBill");
        param.put("FieldKeys", fieldKeys);
        param.put("FilterString", filterValue);
        // result is set before the call so the error message can show the rows, or this empty list
        // if the query itself failed.
        List<List<Object>> result = new ArrayList<List<Object>>();
        try {
            result = cloudApi.executeBillQuery(Json.toString(param, true));
            return getEnum(result);
        } catch (Exception e) {
            throw new IscBizException(String.format(ResManager.loadKDString("查询星空企业版枚举类元数据出错,参数为【%1$s】,原始返回结果为【%2$s】。错误：%3$s", "K3CloudEnumInfo_1", "isc-iscb-connector-other", new Object[0]), Json.toString(param), result, StringUtil.getCascadeMessage(e)));

        }

    }

    private static String escapeQuote(Object value) {
        return String.valueOf(value).replace("'", "''");
    }

    public static Map<String, Object> getEnum(List<List<Object>> result) {
        Map<String, Object> enumMap = new HashMap<String, Object>(result.size());
        // An empty result, such as for an unknown enum id, is an error rather than an empty map.
        if (result.size() < 1) {
            throw new IscBizException("EnumList is null");
        } else {
            List<Object> firstRow = result.get(0);
            // Header values come from the first row only; full_name and name are both the enum id.
            enumMap.put("full_name", firstRow.get(0));
            enumMap.put("name", firstRow.get(0));
            enumMap.put("type", "ENUM");
            enumMap.put("title", firstRow.get(1));
            enumMap.put("table_name", null);
            enumMap.put("consts", getEnumConsts(result));
        }
        return enumMap;
    }

    private static List<Map<String, Object>> getEnumConsts(List<List<Object>> result) {
        List<Map<String, Object>> mapList = new ArrayList<Map<String, Object>>(result.size());
        // One constant per row, numbered from 1 in row order.
        int index = 1;
        for (List<?> row : result) {
            // Only empty rows are rejected here; every row is expected to carry all four query
            // columns.
            if (row.size() < 1) {
                throw new IscBizException("Enum is null");
            } else {
                Map<String, Object> map = new HashMap<String, Object>(3);
                map.put("index", index++);
                map.put("name", row.get(2));
                map.put("label", row.get(3));
                mapList.add(map);
            }

        }
        return mapList;
    }

    private static Map<String, Object> getEnumByEntityId(K3CloudApi cloudApi, String entityId, String entryId, String enumId) {
        // 查询对象的元数据
        Map<String, Object> param = new HashMap<String, Object>(1);
        // queryBusinessInfo returns the whole form metadata as JSON, parsed here into nested maps
        // and lists.
        param.put("FormId", entityId);
        Map<String, Object> result;
        try {
            result = (Map<String, Object>) Script.parseJson(cloudApi.queryBusinessInfo(Json.toString(param, true)));
        } catch (Exception e) {
            throw new IscBizException(e);
        }
        return getEnumByEnumId(result, entityId, entryId, enumId, cloudApi);

    }

    @SuppressWarnings("unchecked")
	public static Map<String, Object> getEnumByEnumId(Map<String, Object> result, String entityId, String entryId, String enumId, K3CloudApi cloudApi) {
        // Expected shape: Result.NeedReturnData.Entrys, each entry with a Key and a Fields list,
        // each field with Key, Name, Extends and EnumObjectId.
        result = (Map<String, Object>) result.get("Result");
        Map<String, Object> enumMap = null;
        Map<String, Object> returnData = (Map<String, Object>) result.get("NeedReturnData");
        // 遍历分录
        List<Map<String, Object>> entrys = (List<Map<String, Object>>) returnData.get("Entrys");
        for (Map<String, Object> entry : entrys) {
            Object entryKey = entry.get("Key");
            // Calling equals on entryId means an entry without a Key simply does not match.
            if (entryId.equals(entryKey)) {
                List<Map<String, Object>> fields = (List<Map<String, Object>>) entry.get("Fields");
                for (Map<String, Object> field : fields) {
                    Object fieldKey = field.get("Key");
                    if (enumId.equals(fieldKey)) {
                        enumMap = new HashMap<String, Object>(6);
                        List<Map<String, Object>> name = (List<Map<String, Object>>) field.get("Name");
                        // The title is the Value of the first element of the field's Name list.
                        Object title = name.get(0).get("Value");
                        Object anExtends = field.get("Extends");// 枚举列表
                        Object enumObjectId = field.get("EnumObjectId");
                        int count = 0;
                        // Inline items win over EnumObjectId when both are present; name is
                        // Hash.mur32 of the dotted full name rather than the full name itself.
                        if (!ObjectUtils.isEmpty(anExtends)) {
                            count++;
                            // 直接是本地枚举
                            List<Map<String, Object>> items = (List<Map<String, Object>>) anExtends;
                            String full_name = entityId + "." + entryId + "." + fieldKey;
                            enumMap.put("full_name", full_name);
                            enumMap.put("name", Hash.mur32(full_name));
                            enumMap.put("type", "ENUM");
                            enumMap.put("title", title);
                            enumMap.put("table_name", null);
                            enumMap.put("consts", getEnumConstByEnumId(items));
                        } else if (!ObjectUtils.isEmpty(enumObjectId)) {
                            // A referenced enum object returns at once with the enum-id lookup,
                            // ending both loops.
                            count++;
                            // 引用的枚举对象
                            return getEnumByEnumId(cloudApi, enumObjectId);
                        }
                        // count is 1 whenever a branch ran, so the field loop stops at the first
                        // match with enum data; the entry loop still goes on. A matched field with
                        // neither source leaves an empty map, not null; null is returned only when
                        // nothing matches.
                        if (count == 1) {
                            break;
                        }
                    }
                }
            }

        }
        return enumMap;
    }

    /**
     * Turns inline items (Value, Caption) into consts of the same shape as getEnumConsts, numbered
     * from 1.
     */
    public static List<Map<String, Object>> getEnumConstByEnumId(List<Map<String, Object>> items) {
        List<Map<String, Object>> enumConst = new ArrayList<Map<String, Object>>(items.size());
        int index = 1;
        for (Map<String, Object> item : items) {
            Map<String, Object> map = new HashMap<String, Object>(3);
            map.put("index", index++);
            map.put("name", item.get("Value"));
            map.put("label", item.get("Caption"));
            enumConst.add(map);
        }
        return enumConst;
    }

}
