package com.jalnetia.resmd.task;

import com.jalnetia.resmd.ResmdCallBack;

import java.util.Map;

/**
 * This class executes the specified callback method when the task completes.
 * Requires a callback method to execute
 */
public class StudyLoadedTaskCompleteHandler implements TaskCallback<Map<String,Object>> {
	
	// region fields
	private ResmdCallBack<Map<String,Object>> onStudyLoadComplete = null;
	
	// region constructors
	public StudyLoadedTaskCompleteHandler() {}
	
	@Override
	public void execute(Map<String,Object> param, String taskResult, String taskExtendedResult) {

		// The input param is an object, given the operation, that gets
		// passed to and through done. If used, caste in the code. 

			TaskResultType taskResultType = TaskResultType.fromString(taskResult);

			// Only COMPLETE runs the callback, and param is passed through unchanged. Every other
			// result type does nothing here, so failures produce no notification.
			switch(taskResultType){
				case COMPLETE:
					// Call a callback method if it exists.
					if(this.onStudyLoadComplete != null){
						this.onStudyLoadComplete.execute(param);
					}
					break;
				default:
					break;
			}
	}

	// region Properties
	public void setOnStudyLoadComplete(ResmdCallBack<Map<String,Object>> onStudyLoadComplete){
		// The callback starts unset. Passing null turns notification off again.
		this.onStudyLoadComplete = onStudyLoadComplete;
	}
}
