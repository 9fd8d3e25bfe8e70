/*
 * Tests how task results in the app state reach handlers. ResmdTaskManager registers handlers
 * under new UUIDs and watches the framework's state for Tasks entries named after those UUIDs. It
 * calls each handler once when its entry has a result. StudyLoadedTaskCompleteHandler passes its
 * parameters on only for a COMPLETE result.
 */
package com.jalnetia.resmd.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.jalnetia.resmd.ResMDFramework;
import com.jalnetia.resmd.ResmdCallBack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jdom.Element;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Task results reported in the app state reach the registered handler; the study-load handler acts
 * on COMPLETE only.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskResultsTest {

	/**
	 * Entries are named "GUID-" plus the upper-case UUID, with Result and ExtendedResult children.
	 */
	private static Element task(UUID guid, String result, String extended) {
		Element task = new Element("GUID-" + guid.toString().toUpperCase());
		task.addContent(new Element("Result").setText(result));
		task.addContent(new Element("ExtendedResult").setText(extended));
		return task;
	}

	/**
	 * Replaces the whole app state, so each call gives the full task list as it stands.
	 */
	private static void report(ResMDFramework framework, Element... tasks) {
		Element list = new Element("Tasks");
		for (Element task : tasks) {
			list.addContent(task);
		}
		framework.getState().getStateManager().replaceState(new Element("AppState").addContent(list));
	}

	@Test
	public void reportedResultReachesItsHandlerOnceWithTheRegisteredParameters() throws Exception {
		ResMDFramework framework = new ResMDFramework();
		ResmdTaskManager manager = new ResmdTaskManager(framework);
		final LinkedBlockingQueue<Object[]> calls = new LinkedBlockingQueue<Object[]>();
		TaskCallback<Map<String, Object>> recorder = new TaskCallback<Map<String, Object>>() {
			@Override
			public void execute(Map<String, Object> param, String taskResult, String taskExtendedResult) {
				calls.add(new Object[] { param, taskResult, taskExtendedResult });
			}
		};
		Map<String, Object> loadParameters = new HashMap<String, Object>();
		loadParameters.put("ViewGuid", UUID.randomUUID());
		// The returned UUID names the task's state entry, and its parameters come back to the
		// handler.
		UUID load = manager.registerTask(recorder, loadParameters);
		UUID pending = manager.registerTask(recorder, new HashMap<String, Object>());

		// The pending entry has an empty result, so only the load task is delivered now.
		report(framework, task(load, "Complete", "loaded"), task(pending, "", ""));
		// poll waits up to 10 s because delivery does not happen inside report; the test gives it
		// time to arrive.
		Object[] call = calls.poll(10, TimeUnit.SECONDS);
		// The handler gets the same map that was registered, not a copy.
		assertSame(loadParameters, call[0]);
		assertEquals("Complete", call[1]);
		assertEquals("loaded", call[2]);

		// A later change of the same entry is not delivered again; the pending task now ends.
		report(framework, task(load, "Complete", "again"), task(pending, "Failed", "no data"));
		call = calls.poll(10, TimeUnit.SECONDS);
		assertEquals("Failed", call[1]);
		assertEquals("no data", call[2]);
		// Nothing more arrives within 200 ms, so the load task's changed ExtendedResult was not
		// delivered a second time.
		assertTrue(calls.poll(200, TimeUnit.MILLISECONDS) == null);
		// Stops the manager so it no longer acts on the framework's state after the test.
		manager.destroy();
	}

	@Test
	public void studyLoadedHandlerActsOnCompleteOnly() {
		final List<Map<String, Object>> done = new ArrayList<Map<String, Object>>();
		StudyLoadedTaskCompleteHandler handler = new StudyLoadedTaskCompleteHandler();
		handler.setOnStudyLoadComplete(new ResmdCallBack<Map<String, Object>>() {
			@Override
			public void execute(Map<String, Object> param) {
				done.add(param);
			}
		});
		Map<String, Object> parameters = new HashMap<String, Object>();
		// Failed, Alert and a null result all leave the callback uncalled.
		handler.execute(parameters, "Failed", "no data");
		handler.execute(parameters, "Alert", "check");
		handler.execute(parameters, null, null);
		assertEquals(0, done.size());
		// The upper-case COMPLETE calls it once, with the same parameter map.
		handler.execute(parameters, "COMPLETE", "");
		assertEquals(1, done.size());
		assertSame(parameters, done.get(0));
	}
}
