/*
 * Robolectric tests of the parse handlers for the replies of the web service and of the postcode
 * service. parse runs the configured SAX parser over the XML through a stream that gives at most 3
 * bytes per read. Text can then reach a handler in several chunks, as around an entity such as
 * &amp;. Each test checks that the handler kept whole texts and numbers.
 */
package tmc.taxiid.client;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tmc.taxiid.client.data.Ride;
import tmc.taxiid.client.parsehandlers.BookingsParseHandler;
import tmc.taxiid.client.parsehandlers.BundleParseHandler;
import tmc.taxiid.client.parsehandlers.ClientAppPollParseHandler;
import tmc.taxiid.client.parsehandlers.FourPPParseHandler;
import tmc.taxiid.client.parsehandlers.FreeAreaTaxiParseHandler;
import tmc.taxiid.client.parsehandlers.TaxiShareUrlResultParseHandler;

/**
 * The replies of the web service and the postcode service as they come from the network, a few
 * bytes at a time: SAX then hands one text over in several chunks, as it does at an entity.
 */
@RunWith(RobolectricTestRunner.class)
public class RepliesTest {

	private static <T extends BundleParseHandler> T parse(T handler, String xml) throws Exception {
		// The stream is encoded as UTF-8, and the handler passed in comes back so that its result
		// can be read.
		SAXParserFactory.newInstance().newSAXParser().parse(new FilterInputStream(new ByteArrayInputStream(xml.getBytes("UTF-8"))) {
			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				// At most 3 bytes per read, e.g. "104711" arrives as "104" and "711", so a handler
				// that keeps only the last chunk fails these checks.
				return super.read(b, off, Math.min(len, 3));
			}
		}, handler);
		return handler;
	}

	@Test
	public void ridesAndMessagesKeepTheirWholeTexts() throws Exception {
		BookingsParseHandler rides = parse(new BookingsParseHandler(), "<response><result>true</result><ritten><rit>"
				+ "<rit_id>104711</rit_id><arr_adress>Hotel Amstel &amp; Spa, Professor Tulpplein 1</arr_adress></rit></ritten></response>");
		Ride ride = ((BookingsParseHandler.BookingsResult) rides.getObject()).rides.get(0);
		assertEquals(104711, ride.id);
		// &amp; splits the address into chunks, and they have to be joined into one text.
		assertEquals("Hotel Amstel & Spa, Professor Tulpplein 1", ride.disembark.address);
		ClientAppPollParseHandler poll = parse(new ClientAppPollParseHandler(), "<response><result>true</result><pushmessage><message>"
				+ "<message_id>31</message_id><rit_id>104711</rit_id><body>Uw taxi staat klaar &amp; wacht op u</body></message></pushmessage></response>");
		assertEquals("Uw taxi staat klaar & wacht op u", ((ClientAppPollParseHandler.ClientAppPollResult) poll.getObject()).messages.get(0).body);
		TaxiShareUrlResultParseHandler share = parse(new TaxiShareUrlResultParseHandler(), "<response><result>true</result>"
				+ "<taxishareUrl>http://webservice.booking.example/share/104711-2ddq</taxishareUrl><rit_id>104711</rit_id></response>");
		// The ride id after the share URL should be read as an integer param.
		assertEquals(104711, share.getIntegerParam());
	}

	@Test
	public void taxisInTheAreaKeepTheirNumbers() throws Exception {
		StringBuilder taxis = new StringBuilder();
		for (int i = 0; i < 5; i++)
			taxis.append("<taxi><car_id>").append(104711 + i).append("</car_id><company_id>").append(2000 + i)
					.append("</company_id><construction_year>2012</construction_year><partner_code>12345</partner_code></taxi>");
		FreeAreaTaxiParseHandler area = parse(new FreeAreaTaxiParseHandler(), "<response><result>true</result><taxis>" + taxis + "</taxis></response>");
		int i = 0;
		for (tmc.taxiid.client.data.Car car : ((FreeAreaTaxiParseHandler.FreeAreaTaxiResult) area.getObject()).cars) {
			assertEquals(104711 + i, car.id);
			assertEquals(2000 + i++, car.company_id);
			assertEquals(2012, car.constructionYear);
			assertEquals("12345", car.pin);
		}
		// The counter checks that all five cars were parsed, not just that the ones that came are
		// right.
		assertEquals(5, i);
	}

	@Test
	public void postcodeSuggestionsAreWholeNames() throws Exception {
		FourPPParseHandler suggestions = parse(new FourPPParseHandler(), "<results><result><city>Amsterdam</city>"
				+ "<street>Plantage Kerklaan &amp; Plein</street></result><result><city>Amsterdam</city><street>Rokin</street></result></results>");
		assertEquals(Arrays.asList("Amsterdam", "Amsterdam"), suggestions.cities);
		// The street with &amp; should come back as one name, and the lists should keep document
		// order.
		assertEquals(Arrays.asList("Plantage Kerklaan & Plein", "Rokin"), suggestions.streetnames);
	}
}
