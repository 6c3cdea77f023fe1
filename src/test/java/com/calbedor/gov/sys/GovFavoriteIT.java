package com.calbedor.gov.sys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calbedor.infra.persistent.db.DBManager;
import com.calbedor.web.WebAppRunner;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Navigation, favourites and subscriptions through gov_site: a site and its two channels listed for the editor
 * centre, both channels made favourites and one taken out again; a channel subscribed once it is open to subscription
 * (refused before), a channel that does not exist refused.
 */
public class GovFavoriteIT {
	private static WebAppRunner s_oRunner;

	private static String s_sCookie;

	@BeforeClass
	public static void start() throws Exception {
		s_oRunner = WebAppRunner.start(true);
		s_sCookie = s_oRunner.login("admin");
		GovSysSupport.clean();
	}

	@AfterClass
	public static void stop() throws Exception {
		GovSysSupport.clean();
		if (s_oRunner != null)
			s_oRunner.stop();
	}

	private static String call(String _sMethod, String... _params) throws Exception {
		return GovSysSupport.call(s_oRunner, s_sCookie, "gov_site", _sMethod, _params);
	}

	private static int count(String _sTable, int _nC1, int _nC2) throws Exception {
		// Only rows for the two test channels are counted, so favourites or subscriptions of other
		// channels do not change the number.
		return DBManager.getDBManager().sqlExecuteIntQuery("select count(*) from " + _sTable + " where OBJECTTYPE=101 and CRUSER='admin' and OBJECTID in (" + _nC1 + "," + _nC2 + ")");
	}

	@Test
	public void channelsAreMadeFavouritesAndSubscribed() throws Exception {
		DBManager db = DBManager.getDBManager();
		int nSite = GovSysSupport.makeSite("govsysit_fsite");
		int nC1 = GovSysSupport.makeChannel(nSite, "govsysit_f1");
		int nC2 = GovSysSupport.makeChannel(nSite, "govsysit_f2");
		assertTrue(call("querySitesOnEditorCenter", "MediaType", "1").contains("\"SITENAME\":\"govsysit_fsite\""));
		String sBody = call("queryChildrenChannelsOnEditorCenter", "SITEID", String.valueOf(nSite));
		assertTrue(sBody, sBody.contains("govsysit_f1") && sBody.contains("govsysit_f2"));

		call("addFavoriteChannel", "ChannelID", String.valueOf(nC1));
		call("addFavoriteChannel", "ChannelID", String.valueOf(nC2));
		assertEquals(2, count("WCMFAVORITE", nC1, nC2));
		call("removeFavoriteChannel", "ChannelID", String.valueOf(nC2));
		// Removing one favourite deletes only that channel's row.
		assertEquals(1, count("WCMFAVORITE", nC1, nC2));
		sBody = call("queryFavoriteChannelsOnEditorCenter", "SITEID", String.valueOf(nSite));
		assertTrue(sBody, sBody.contains("govsysit_f1") && !sBody.contains("govsysit_f2"));

		// a channel is subscribed once it is open to subscription
		sBody = call("addSubscribeChannel", "ChannelID", String.valueOf(nC2));
		// Subscribing is refused while the channel is not open to subscription.
		assertTrue(sBody, sBody.startsWith("{\"ISSUCCESS\":false"));
		call("setSubscribe", "ChannelID", String.valueOf(nC2), "IsSubScribe", "true");
		// setSubscribe with "true" stores ISSUBSCRIBE as 1.
		assertEquals(1, db.sqlExecuteIntQuery("select ISSUBSCRIBE from WCMCHANNEL where CHANNELID=" + nC2));
		sBody = call("addSubscribeChannel", "ChannelID", String.valueOf(nC2));
		assertTrue(sBody, sBody.contains("\"CHANNELID\":\"" + nC2 + "\""));
		// Only c2 was subscribed, so the count is 1.
		assertEquals(1, count("WCMSUBSCRIBE", nC1, nC2));
		sBody = call("querySubscribeChannels", "MediaType", "1", "PageSize", "5");
		assertTrue(sBody, sBody.contains("govsysit_f2") && !sBody.contains("govsysit_f1"));
		// the channels open to subscription on sites open to it, found by their name
		call("setSubscribe", "SITEID", String.valueOf(nSite), "IsSubScribe", "true");
		sBody = call("queryFavoriteChnls", "SearchValue", "govsysit_f", "MediaType", "1", "SITEID", String.valueOf(nSite));
		assertTrue(sBody, sBody.contains("govsysit_f2") && !sBody.contains("govsysit_f1"));
		sBody = call("addSubscribeChannel", "ChannelID", "999999");
		// An unknown channel is refused, and the message names its id.
		assertTrue(sBody, sBody.startsWith("{\"ISSUCCESS\":false") && sBody.contains("999999"));
	}
}
