package com.jalnetia.resmd.task;

import com.jalnetia.resmd.ResMDConstants;
import com.jalnetia.resmd.ResMDFramework;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jdom.Element;

import calrinor.event.EventHandler;
import calrinor.xml.ValueChangedEventArgs;
import calrinor.xml.XmlStateLock;

/**
 * Routes the results of server tasks to the callbacks registered for them. A command that starts
 * a task carries the GUID that registerTask gives, as "TaskGuid". The server reports each task in
 * the app state as /Tasks/GUID-&lt;guid&gt; with the children Result (see TaskResultType) and
 * ExtendedResult, and writes Result when the task ends. The callback of a registered task then
 * runs once, on the manager's own thread (not the UI thread, nor the one applying the app state),
 * with the very parameter map that was registered; the registration is then dropped.
 */
public class ResmdTaskManager {

	private static final String GUID_PREFIX = "GUID-";

	private final ResMDFramework framework;
	private final Map<UUID, Registration> tasks = new ConcurrentHashMap<UUID, Registration>();
	private final ExecutorService delivery = Executors.newSingleThreadExecutor();
	private final EventHandler<ValueChangedEventArgs> tasksChanged = new EventHandler<ValueChangedEventArgs>() {
		@Override
		public void invoke(Object source, ValueChangedEventArgs args) {
			deliverResults();
		}
	};

	public ResmdTaskManager(ResMDFramework framework) {
		this.framework = framework;
		framework.addChildChangedHandler(ResMDConstants.TASKS_PATH, tasksChanged);
	}

	/**
	 * Register before sending the command, so an early result is not missed.
	 * 
	 * @return the GUID of the task, for the command's TaskGuid
	 */
	public UUID registerTask(TaskCallback<Map<String,Object>> callback, Map<String,Object> parameters) {
		UUID taskGuid = UUID.randomUUID();
		tasks.put(taskGuid, new Registration(callback, parameters));
		return taskGuid;
	}

	/**
	 * Stops listening to the app state and drops the registrations still waiting.
	 */
	public void destroy() {
		framework.removeChildChangedHandler(ResMDConstants.TASKS_PATH, tasksChanged);
		tasks.clear();
		delivery.shutdown();
	}

	private void deliverResults() {
		if (tasks.isEmpty()) {
			return;
		}
		Element tasksTree;
		XmlStateLock lock = framework.aquireLockForAppState();
		try {
			tasksTree = lock.getTree(ResMDConstants.TASKS_PATH, false);
		} finally {
			lock.release();
		}
		if (tasksTree == null) {
			return;
		}
		for (Object child : tasksTree.getChildren()) {
			Element task = (Element) child;
			final String result = task.getChildTextTrim("Result");
			if (result == null || result.length() == 0 || !task.getName().startsWith(GUID_PREFIX)) {
				continue;
			}
			final Registration registration;
			try {
				// Legacy servers write the GUID in upper case; UUID parsing ignores case.
				registration = tasks.remove(UUID.fromString(task.getName().substring(GUID_PREFIX.length())));
			} catch (IllegalArgumentException e) {
				continue;
			}
			if (registration != null) {
				final String extendedResult = task.getChildText("ExtendedResult") == null ? "" : task.getChildText("ExtendedResult");
				delivery.execute(new Runnable() {
					public void run() {
						registration.callback.execute(registration.parameters, result, extendedResult);
					}
				});
			}
		}
	}

	private static final class Registration {
		final TaskCallback<Map<String,Object>> callback;
		final Map<String,Object> parameters;

		Registration(TaskCallback<Map<String,Object>> callback, Map<String,Object> parameters) {
			this.callback = callback;
			this.parameters = parameters;
		}
	}
}
