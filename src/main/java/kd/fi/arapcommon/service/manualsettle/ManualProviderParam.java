package kd.fi.arapcommon.service.manualsettle;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * What a manual settlement bill provider is built with: the org, the settle relation, the main grid
 * fields, the settle model and the chosen trading partner.
 */
public class ManualProviderParam {
    private Object orgPk;
    private String settleRelation;
    private List<String> fields;
    private Integer settleEntryParam;
    private DynamicObject asstact;

    public Object getOrgPk() {
        return orgPk;
    }

    public void setOrgPk(Object orgPk) {
        this.orgPk = orgPk;
    }

    public String getSettleRelation() {
        return settleRelation;
    }

    public void setSettleRelation(String settleRelation) {
        this.settleRelation = settleRelation;
    }

    public void setFields(List<String> fields) {
        this.fields = fields;
    }

    public void setSettleEntryParam(Integer settleEntryParam) {
        this.settleEntryParam = settleEntryParam;
    }

    public DynamicObject getAsstact() {
        return asstact;
    }

    public void setAsstact(DynamicObject asstact) {
        this.asstact = asstact;
    }
}
