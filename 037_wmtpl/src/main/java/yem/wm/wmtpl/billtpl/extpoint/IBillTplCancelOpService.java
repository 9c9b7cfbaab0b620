/*
 * Extension hooks for a cancel operation. Each default does nothing or returns a null validator,
 * so implementers override only the hooks they need.
 */
package yem.wm.wmtpl.billtpl.extpoint;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.validate.AbstractValidator;

public interface IBillTplCancelOpService {

	default void onPreparePropertys(Set<String> fieldKeys){ }
	default AbstractValidator validCancelOp(){
		return null;
	}
	default void doCancelOp(DynamicObject[] dataEntities){ }
}
