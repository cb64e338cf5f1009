// Small working replacement for the ACRA JSON sender (de.felixschulze.acra), which can't be had
// here: an ACRA ReportSender that posts each report as one JSON object, field name to value.
package de.felixschulze.acra;

import org.acra.CrashReportData;
import org.acra.ReportField;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class JsonSender implements ReportSender {
	private final String url;
	private final Map<ReportField, String> extraFields;

	public JsonSender(String url, Map<ReportField, String> extraFields) {
		this.url = url;
		this.extraFields = extraFields;
	}

	public void send(CrashReportData report) throws ReportSenderException {
		try {
			JSONObject json = new JSONObject();
			for (Map.Entry<ReportField, String> field : report.entrySet())
				json.put(field.getKey().name(), field.getValue());
			if (extraFields != null)
				for (Map.Entry<ReportField, String> field : extraFields.entrySet())
					json.put(field.getKey().name(), field.getValue());
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream out = connection.getOutputStream();
			out.write(json.toString().getBytes("UTF-8"));
			out.close();
			if (connection.getResponseCode() >= 400)
				throw new ReportSenderException("HTTP " + connection.getResponseCode(), null);
			connection.disconnect();
		} catch (ReportSenderException e) {
			throw e;
		} catch (Exception e) {
			throw new ReportSenderException("Sending the report failed", e);
		}
	}
}
