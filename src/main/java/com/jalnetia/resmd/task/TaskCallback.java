package com.jalnetia.resmd.task;

/**
 * Told by ResmdTaskManager the result of a server task it was registered for.
 */
public interface TaskCallback<T>
{
	/**
	 * @param param the parameters registered with the task
	 * @param taskResult the result the server reports, see TaskResultType.fromString
	 * @param taskExtendedResult the server's further detail of the result; may be empty
	 */
	void execute(T param, String taskResult, String taskExtendedResult);
}
