/*
 * Reads the client list response into ClientShort values without touching the database. For each
 * client element it takes the id, name and currency symbol and derives a currency code from the
 * currency text, falling back to USD. The list keeps document order and is returned from
 * doYourThing.
 */
package com.fenvirio.api;

import android.content.Context;

import com.fenvirio.commonsutil.StringUtils;
import com.fenvirio.models.Account;
import com.fenvirio.db.HarvestDatabaseHelper;
import app.xml.parse.XmlUtils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GetClientsRequest extends AbstractHarvestRequest {

	public GetClientsRequest(Account account, HarvestDatabaseHelper databaseHelper, Context context) {
		super(account, databaseHelper, context);
		setDumpText(true);
	}

	@Override
	protected boolean isGet() {
		return true;
	}

	@Override
	protected Object doYourThing(final Document doc, final HarvestDatabaseHelper databaseHelper) {

		final Element docElem = doc.getDocumentElement();

		final Element clientsElem = XmlUtils.findElement(docElem, "clients");
		final NodeList clientsNodeList = clientsElem.getElementsByTagName("client");

		List<ClientShort> result = new ArrayList<ClientShort>(clientsNodeList.getLength());
		for (int i = 0; i < clientsNodeList.getLength(); i++) {
			final Element clientElem = (Element) clientsNodeList.item(i);

			// The currency code follows "- " in the currency text
			String currString = XmlUtils.getText(clientElem, "currency");
			// Example: "Euro - EUR" gives "EUR". Text with no "- " is kept whole, and trimToNull
			// turns a result that is only whitespace into null.
			int dash = currString.indexOf("- ");
			currString = StringUtils.trimToNull(dash >= 0 ? currString.substring(dash + 2) : currString);
			if (currString == null) {
				// A code that trims to nothing defaults to USD.
				currString = "USD";
			}

			result.add(new ClientShort(
					XmlUtils.getInteger(clientElem, "id"),
					XmlUtils.getText(clientElem, "name"),
					currString,
					XmlUtils.getText(clientElem, "currency-symbol")
					));
		}

		return result;
	}

	@Override
	protected String actionString() {
		return "/clients";
	}

	/**
	 * Holds one client's id, name, currency code and symbol. GetProjectsRequest uses these values
	 * to fill in client fields on projects.
	 */
	public static class ClientShort {
		private Integer id;
		private String name;
		private String currency;
		private String currencySymbol;

		public ClientShort(Integer id, String name, String currency, String currencySymbol) {
			super();
			this.id = id;
			this.name = name;
			this.currency = currency;
			this.currencySymbol = currencySymbol;
		}

		public Integer getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public String getCurrency() {
			return currency;
		}

		public String getCurrencySymbol() {
			return currencySymbol;
		}
	}

}
