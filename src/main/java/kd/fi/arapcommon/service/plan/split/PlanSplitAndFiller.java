package kd.fi.arapcommon.service.plan.split;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.fi.arapcommon.service.plan.FinPlanRowService;
import kd.fi.arapcommon.service.plan.PlanRow;
import kd.fi.arapcommon.service.plan.split.helper.PlanSplitSchemeServiceHelper;

/**
 * Rebuilds a bill's payment plan (planentity). Without a split scheme (splitscheme) the header
 * price-tax total is split by the payment terms; with one, the detail rows are grouped by the
 * scheme's dimension fields, each group's price-tax total (e_pricetaxtotal, e_pricetaxtotalbase)
 * is split by the terms and its plan rows carry the group's dimension values. All rows are then
 * ordered by due date, so the last row is the latest.
 */
public class PlanSplitAndFiller {

    public static void splitAndFill(IFormView view) {
        IDataModel model = view.getModel();
        DynamicObject bill = model.getDataEntity(true);
        DynamicObject scheme = (DynamicObject) model.getValue("splitscheme");
        Map<String, String> dimensions = scheme == null ? new HashMap<>()
                : PlanSplitSchemeServiceHelper.getDimensionMapBySchemeId(scheme.getLong("id"), scheme.getDynamicObjectType());

        FinPlanRowService service = new FinPlanRowService();
        List<DynamicObject> details = bill.getDynamicObjectCollection("detailentry");
        List<PlanRow> rows;
        if (dimensions.isEmpty() || details.isEmpty()) {
            rows = service.getPlanRows(bill);
        } else {
            rows = new ArrayList<>();
            Map<List<Object>, BigDecimal[]> amounts = new LinkedHashMap<>();
            Map<List<Object>, Map<String, Object>> values = new HashMap<>();
            for (DynamicObject detail : details) {
                List<Object> key = new ArrayList<>();
                Map<String, Object> planValues = new LinkedHashMap<>();
                for (Map.Entry<String, String> dimension : dimensions.entrySet()) {
                    Object value = detail.get(dimension.getKey());
                    if (value instanceof DynamicObject) {
                        value = ((DynamicObject) value).getPkValue();
                    }
                    key.add(value);
                    if (!dimension.getValue().isEmpty()) {
                        planValues.put(dimension.getValue(), value);
                    }
                }
                BigDecimal[] sum = amounts.computeIfAbsent(key, k -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
                sum[0] = sum[0].add(detail.getBigDecimal("e_pricetaxtotal"));
                sum[1] = sum[1].add(detail.getBigDecimal("e_pricetaxtotalbase"));
                values.put(key, planValues);
            }
            for (Map.Entry<List<Object>, BigDecimal[]> group : amounts.entrySet()) {
                for (PlanRow row : service.getPlanRows(bill, group.getValue()[0], group.getValue()[1])) {
                    row.getDimensions().putAll(values.get(group.getKey()));
                    rows.add(row);
                }
            }
            rows.sort(Comparator.comparing(PlanRow::getDueDate, Comparator.nullsLast(Comparator.naturalOrder())));
        }
        service.writePlanEntry(model, rows);
        view.updateView("planentity");
    }
}
