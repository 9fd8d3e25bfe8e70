package com.jalnetia.resmd.task;

import com.jalnetia.resmd.ResmdCallBack;

import java.util.Map;

/**
 * Calls its callback, with the registered parameters, when the SelectData task completes. Other
 * results do nothing.
 */
public class VolumeSelectedTaskCompleteHandler implements TaskCallback<Map<String,Object>> {

	private ResmdCallBack<Object> onVolumeComplete = null;

	public VolumeSelectedTaskCompleteHandler() {}

	@Override
	public void execute(Map<String,Object> param, String taskResult, String taskExtendedResult) {
		if (TaskResultType.fromString(taskResult) == TaskResultType.COMPLETE && onVolumeComplete != null) {
			onVolumeComplete.execute(param);
		}
	}

	public void setOnVolumeCompleteCallback(ResmdCallBack<Object> onVolumeComplete) {
		this.onVolumeComplete = onVolumeComplete;
	}
}
