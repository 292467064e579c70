// Stand-in for the platform's older ERP connector: its help text on calling an operation by script.
package kd.isc.iscb.platform.core.connector.k3cloud;

import kd.bos.dataentity.resource.ResManager;

public class K3CloudBizAction {
    public static String getPushScriptExample() {
        return ResManager.loadKDString("脚本示例：\nvar ids = {\"Ids\": \"100001\"};\nvar r = callService(cn, \"Kingdee.BOS.WebApi.ServicesStub.DynamicFormService.Push\", {\"#data\": [\"FormId\", JSON.stringify(ids)]});", "K3CloudBizAction_0", "isc-iscb-connector-other");
    }
}
