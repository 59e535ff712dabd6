package com.talnemex.baselib.recievers.http;

import android.os.Bundle;

import com.talnemex.utils.http.tasks.HttpTaskNoAnswer;

/** Reciever to send data, that is no responsible*/
public class ReceiverHttpSendOnly extends RecieverHttpBase<HttpTaskNoAnswer> {

		@Override
		public void onFailure(Bundle taskInfo) {
			//do nothing - no answer is expected
		}

		@Override
		protected HttpTaskNoAnswer createTask(final Bundle taskInfo) {
			// A null task makes the base receiver report a failure instead of submitting.
			return taskInfo==null ? null : new HttpTaskNoAnswer(taskInfo.getString(RecieverHttpBase.KEY_URL));
		}	
}
