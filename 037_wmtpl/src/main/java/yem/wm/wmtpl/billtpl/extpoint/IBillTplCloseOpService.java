/*
 * Extension hooks for close and unclose operations, with field preparation, a validator for each
 * direction and an action for each direction. Each default is a no-op or returns a null validator.
 */
package yem.wm.wmtpl.billtpl.extpoint;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.validate.AbstractValidator;

public interface IBillTplCloseOpService {

	default void onPreparePropertys(Set<String> fieldKeys){ }
	default void doCloseOp(DynamicObject[] dataEntities){  }
	default AbstractValidator validCloseOp(){
		return null;
	}

	default AbstractValidator validUncloseOp(){
		return null;
	}
	default void doUnCloseOp(DynamicObject[] dataEntities){  }

}
