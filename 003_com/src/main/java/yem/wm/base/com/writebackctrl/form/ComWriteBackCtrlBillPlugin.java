/*
 * Bill form for defining a write-back rule between a source bill and a target bill. Picking either
 * bill fills its entry combo (yem_upstreamentry or yem_downstreamentry) and clears the
 * yem_com_djfx_fxxx rows. Buttons open a modal field picker or column picker for the chosen bill,
 * using the button key as the close-callback action id. closedCallBack writes the returned number
 * and name into header fields or into the current yem_com_djfx_fxxx row. beforeBindData fills the
 * combos again so a loaded bill shows its entry choices.
 */
package yem.wm.base.com.writebackctrl.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.lang.Lang;
import kd.sdk.plugin.Plugin;

import yem.base.common.utils.YEM;

/**
 * 回写定案关键点
 *
 */
public class ComWriteBackCtrlBillPlugin extends AbstractBillPlugIn implements Plugin, BeforeF7SelectListener {
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Each key is also the action id checked in click and closedCallBack, so the three places
		// must use the same strings.
		this.addClickListeners("yem_upassoname");
		this.addClickListeners("yem_downassoname");
		this.addClickListeners("yem_upverificationfid");
		this.addClickListeners("yem_upreversefileid");
		this.addClickListeners("yem_downreverseid");
	}

	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		IDataModel model = this.getModel();
		String key = e.getProperty().getName();
		ChangeData changeData = e.getChangeSet()[0];
		Object newValue = e.getChangeSet()[0].getNewValue();
		int rowIndex = changeData.getRowIndex();
		switch (key) {
		case "yem_sourcebill":
		case "yem_targetbill": {
			// The value is read back from the model; when it is cleared, the combo keeps its old
			// items but the rows are still deleted.
			DynamicObject entityObj = (DynamicObject) this.getModel().getValue(key);
			if (entityObj != null) {
				fillEntityCombo(entityObj.getString("number"),
						"yem_sourcebill".equals(key) ? "yem_upstreamentry" : "yem_downstreamentry");
			}
			// Clearing the rows keeps no columns chosen against the previously selected bill.
			model.deleteEntryData("yem_com_djfx_fxxx");
			break;
		}
		default: {
		}
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control c = (Control) evt.getSource();
		// Lowercasing the key lets it match the lowercase case labels.
		String name = c.getKey().toLowerCase();
		IDataModel model = this.getModel();
		DynamicObject sourceBill = (DynamicObject) model.getValue("yem_sourcebill");
		DynamicObject targetBill = (DynamicObject) model.getValue("yem_targetbill");
		switch (name) {
		case "yem_upassoname": {
			String upstreamentry = (String) model.getValue("yem_upstreamentry");
			showTargetPropForm(sourceBill, upstreamentry, name);
			break;
		}
		case "yem_downassoname": {
			String downstreamentry = (String) model.getValue("yem_downstreamentry");
			showTargetPropForm(targetBill, downstreamentry, name);
			break;
		}
		// Both upstream column buttons use the source bill; only yem_downreverseid uses the target
		// bill.
		case "yem_upreversefileid":
		case "yem_upverificationfid":
			showEntityParam(sourceBill, name);
			break;
		case "yem_downreverseid":
			showEntityParam(targetBill, name);
			break;
		default: {
		}
		}
	}

	/**
	 * The bill passed in may be the target bill; the tip picks the source or target label from the
	 * button key.
	 */
	private void showEntityParam(DynamicObject sourceBill, String name) {
		if (sourceBill != null) {
			FormShowParameter fsp = new FormShowParameter();
			fsp.getOpenStyle().setShowType(ShowType.Modal);
			fsp.setFormId("yem_com_reversecolsdata");
			fsp.setCustomParam("entityKey", sourceBill.getString("number"));
			fsp.setCloseCallBack(new CloseCallBack(this, name));
			this.getView().showForm(fsp);
		} else {
			this.getView().showTipNotification(
					String.format("请先选择%s后，再继续操作。", !"yem_downreverseid".equals(name) ? "上游源单" : "下游目标单"));
		}
	}

	private void showTargetPropForm(DynamicObject sourceBill, String upstreamentry, String name) {
		// Both the bill and an entry selection are needed, because the picker limits its rows to
		// that entry.
		if ((sourceBill != null) && YEM.isNotEmpty(upstreamentry)) {
			String entityName = sourceBill.getString("number");
			FormShowParameter fsp = new FormShowParameter();
			fsp.getOpenStyle().setShowType(ShowType.Modal);
			fsp.setFormId("yem_com_rbrfieldselection");
			fsp.setCustomParam("entityKey", entityName);
			// If the header combo item was chosen, this is the bill's own name and the picker
			// lists header fields.
			fsp.setCustomParam("targetEntryKey", upstreamentry);
			fsp.setCloseCallBack(new CloseCallBack(this, name));
			this.getView().showForm(fsp);
		} else {
			this.getView().showTipNotification(
					String.format("请先选择%s以及对应分录实体！", "yem_upassoname".equals(name) ? "上游源单" : "下游目标单"));
		}
	}

	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		DynamicObjectCollection returnData = (DynamicObjectCollection) e.getReturnData();
		IDataModel model = this.getModel();
		switch (actionId) {
		case "yem_upassoname":
		case "yem_downassoname": {
			// A picker closed without returning data leaves the fields unchanged. When several
			// rows come back, each one overwrites the last, so the last row wins.
			if (returnData != null) {
				for (DynamicObject returnDatum : returnData) {
					if ("yem_upassoname".equals(actionId)) {
						model.setValue("yem_upassoname", returnDatum.getString("yem_name"));
						model.setValue("yem_upassociatedid", returnDatum.getString("yem_number"));
					} else {
						model.setValue("yem_downassoname", returnDatum.getString("yem_name"));
						model.setValue("yem_downassociatedid", returnDatum.getString("yem_number"));
					}
				}
			}
			break;
		}
		case "yem_upreversefileid":
		case "yem_downreverseid":
		case "yem_upverificationfid": {
			// Values go into whichever yem_com_djfx_fxxx row is current when the dialog closes.
			int rowIndex = model.getEntryCurrentRowIndex("yem_com_djfx_fxxx");
			if (returnData != null) {
				for (DynamicObject returnDatum : returnData) {
					if ("yem_upreversefileid".equals(actionId)) {
						model.setValue("yem_upreversefileid", returnDatum.getString("yem_col"), rowIndex);
						model.setValue("yem_upreversefilename", returnDatum.getString("yem_colno"), rowIndex);
					} else if ("yem_downreverseid".equals(actionId)) {
						model.setValue("yem_downreverseid", returnDatum.getString("yem_col"), rowIndex);
						model.setValue("yem_downreversename", returnDatum.getString("yem_colno"), rowIndex);
					} else {
						model.setValue("yem_upverificationfid", returnDatum.getString("yem_col"), rowIndex);
						model.setValue("yem_upverificationfield", returnDatum.getString("yem_colno"), rowIndex);
					}
				}
			}
			break;
		}
		default: {
		}
		}
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		DynamicObject entityObj = (DynamicObject) this.getModel().getValue("yem_sourcebill");
		DynamicObject targetbill = (DynamicObject) this.getModel().getValue("yem_targetbill");
		if (entityObj != null) {
			String entityNumber = entityObj.getString("number");
			fillEntityCombo(entityNumber, "yem_upstreamentry");
		}
		if (targetbill != null) {
			String entityNumber = targetbill.getString("number");
			fillEntityCombo(entityNumber, "yem_downstreamentry");
		}
	}

	private void fillEntityCombo(String entityNumber, String propName) {
		MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
		List<ComboItem> entryItems = buildEntryComboItems(mainType, propName);
		ComboEdit entryEditor = this.getView().getControl(propName);
		entryEditor.setComboItems(entryItems);
	}

	private List<ComboItem> buildEntryComboItems(MainEntityType mainType, String entryKey) {
		ArrayList<ComboItem> entryItems = new ArrayList<>();
		// The current locale tags the header caption below.
		String currLCId = Lang.get().toString();
		// The blank first item lets the user clear the combo.
		ComboItem blankItem = new ComboItem();
		blankItem.setValue("");
		blankItem.setCaption(new LocaleString());
		entryItems.add(blankItem);
		if (mainType != null) {
			// Only the head item and entry types become choices. The head value is the bill's own
			// name, which the field picker treats as its header node. Link entry types are skipped
			// before the EntryType check.
			Map<String, EntityType> entitys = mainType.getAllEntities();
			ComboItem headItem = new ComboItem();
			headItem.setValue(mainType.getName());
			headItem.setCaption(new LocaleString(currLCId, "单据头"));
			entryItems.add(headItem);
			for (EntityType entity : entitys.values()) {
				if (entity instanceof LinkEntryType) {
					continue;
				}
				if (entity instanceof EntryType) {
					ComboItem entryItem = new ComboItem();
					entryItem.setValue(entity.getName());
					entryItem.setCaption(entity.getDisplayName());
					entryItems.add(entryItem);
				}
			}
		}
		return entryItems;
	}
}
