/*
 * Tests the shared REST plumbing without a server. A DataServiceImpl subclass that overrides only
 * the get methods taking a configuration shows that the short forms reach them with an empty
 * configuration, and that operations it leaves alone fail with InternalServerErrorException. The
 * second test passes three exceptions to RestResource.handleException and checks the status and
 * JSON array body each one gives.
 */
package com.ibm.cfm.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.Principal;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.core.Response;

import org.junit.Test;

import com.ibm.cfm.logger.CommonLogger;
import com.ibm.icu.util.ULocale;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

public class RestFrameworkTest {

	private static final ULocale EN = ULocale.ENGLISH;

	/** Overrides only the ServiceConfiguration forms, as JournalDataService and SyspropDataService do. */
	static class ConfigFormService extends DataServiceImpl {
		/**
		 * Both get overrides return this object, so assertSame proves a call reached them.
		 */
		final IData data = new BaseDataImpl();
		/**
		 * Records the configuration the short form passed, to check that it was non-null and
		 * empty.
		 */
		ServiceConfiguration seen;

		@Override
		public IData get(ULocale l, Principal p, String name, ServiceConfiguration config) throws NotFoundException {
			seen = config;
			// Only the name x exists, so any other name is not found.
			if (!"x".equals(name))
				throw new NotFoundException();
			return data;
		}

		@Override
		public List<IData> get(ULocale l, Principal p, ServiceConfiguration config) {
			return Collections.singletonList(data);
		}
	}

	@Test
	public void shortFormsReachConfigFormsAndUnsupportedFormsFail() throws Exception {
		ConfigFormService ds = new ConfigFormService();
		// This get takes no configuration, so it must reach the override with an empty
		// ServiceConfiguration.
		assertSame(ds.data, ds.get(EN, null, "x"));
		assertTrue(ds.seen != null && ds.seen.isEmpty());
		// getFirst goes through the list form and returns its single element.
		assertSame(ds.data, ds.getFirst(EN, null));
		try {
			ds.get(EN, null, "y");
			fail();
		} catch (NotFoundException expected) {
		}
		try {
			// update and delete are not overridden, so the base class reports them as not
			// supported.
			ds.update(EN, null, new BaseDataImpl());
			fail();
		} catch (InternalServerErrorException expected) {
			assertEquals("not supported", expected.getMessage());
		}
		try {
			ds.delete(EN, null, 1);
			fail();
		} catch (InternalServerErrorException expected) {
		}
	}

	@Test
	public void handleExceptionAnswersStatusWithJsonBody() throws Exception {
		RestResource resource = new RestResource();
		RestMessage message = new RestMessage("CFMUI0001E", "bad input");
		// Each case holds an exception, the status to answer with, and a value the first JSON
		// object must contain: the message code, the exception's class name or its message.
		Object[][] cases = { { new BadRequestException(message), 400, "CFMUI0001E" },
				{ new NotFoundException(), 404, "NotFoundException" },
				{ new IllegalStateException("boom"), 500, "boom" } };
		for (Object[] c : cases) {
			Response r = resource.handleException(CommonLogger.singleton(), "test", (Exception) c[0], (Integer) c[1]);
			assertEquals(c[1], r.getStatus());
			// startsWith allows a charset to follow the media type.
			assertTrue(String.valueOf(r.getMetadata().getFirst("Content-Type")).startsWith("application/json"));
			JSONObject first = (JSONObject) JSONArray.parse((String) r.getEntity()).get(0);
			assertTrue(first.toString(), first.containsValue(c[2]));
		}
	}
}
