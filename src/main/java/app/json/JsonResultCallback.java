/*
 * Receives either a CkJsonObject result or an error code with message.
 */
package app.json;

import com.chilkatsoft.CkJsonObject;

import java.io.Serializable;

public interface JsonResultCallback extends Serializable {

	void onSuccess(CkJsonObject json);
	void onError(int resultCode, String msg);

}
