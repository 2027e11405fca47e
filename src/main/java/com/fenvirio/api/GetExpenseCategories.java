/*
 * Replaces the stored expense categories with those in the response. Inside one transaction it
 * deletes every category row, then inserts one ExpenseCategory per expense-category element and
 * hands the full list to databaseHelper.setExpenseCategories. The categories-last-update time is
 * recorded only after the transaction succeeds.
 */
package com.fenvirio.api;

import android.content.Context;

import com.fenvirio.ActivityUtils;
import com.fenvirio.models.Account;
import com.fenvirio.db.HarvestDatabaseHelper;
import com.fenvirio.models.ExpenseCategory;
import com.fenvirio.data.SharedPropertiesHelper;
import com.fenvirio.util.HarvestUtils;
import app.xml.parse.XmlUtils;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GetExpenseCategories extends AbstractHarvestRequest {

	public static final String EXPENSE_CATEGORIES = "EXPENSE_CATEGORIES";

	public GetExpenseCategories(Account account, HarvestDatabaseHelper databaseHelper, Context context) {
		super(account, databaseHelper, context);
		setDumpText(true);
	}

	@Override
	protected boolean isGet() {
		return true;
	}

	@Override
	protected Object doYourThing(final Document doc, final HarvestDatabaseHelper databaseHelper) {
		try {
			databaseHelper.createTransactionManager().callInTransaction(
					new Callable<Object>() {
						@Override
						public Object call() throws Exception {
							final Element docElem = doc.getDocumentElement();

							final Element exCatElem = XmlUtils.findElement(docElem, "expense-categories");
							final NodeList exCatNodeList = exCatElem.getElementsByTagName("expense-category");
							final Dao<ExpenseCategory, Integer> exdao = databaseHelper.getExpenseCategoryDao();

							// Full replace: categories absent from the response disappear. A
							// failure later in the loop rolls the deletion back along with the
							// rest of the transaction.
							exdao.delete(exdao.deleteBuilder().prepare());

							List<ExpenseCategory> cats = new ArrayList<ExpenseCategory>();
							for (int i = 0; i < exCatNodeList.getLength(); i++) {
								final Element expenseElem = (Element) exCatNodeList.item(i);
								ExpenseCategory cat = new ExpenseCategory();
								// Ids come straight from the response, so stored ids match the
								// server's.
								cat.setId(XmlUtils.getInteger(expenseElem, "id"));
								cat.setName(XmlUtils.getText(expenseElem, "name"));
								cat.setDeactivated(XmlUtils.getBooleanValue(expenseElem, "deactivated"));

								Element unitName = XmlUtils.findElement(expenseElem, "unit-name");
								// A unit-name or unit-price element that HarvestUtils.isXmlNil
								// reports as nil is stored as null rather than read as text or a
								// number.
								if (HarvestUtils.isXmlNil(unitName)) {
									cat.setUnitName(null);
								} else {
									cat.setUnitName(XmlUtils.getText(expenseElem, "unit-name"));
								}

								Element unitPrice = XmlUtils.findElement(expenseElem, "unit-price");
								if (HarvestUtils.isXmlNil(unitPrice)) {
									cat.setUnitPrice(null);
								} else {
									cat.setUnitPrice(XmlUtils.getDouble(expenseElem, "unit-price"));
								}

								exdao.create(cat);
								cats.add(cat);
							}
							databaseHelper.setExpenseCategories(cats);
							return null;
						}
					}
			);
			// Not reached when the transaction throws, so a failed refresh leaves the previous
			// timestamp in place.
			SharedPropertiesHelper.setCategoriesLastUpdate(getContext(), System.currentTimeMillis());
		} catch (SQLException e) {
			// SQL errors are only logged, and doYourThing returns null either way.
			ActivityUtils.loge(getClass(), e);
		}
		return null;
	}

	@Override
	protected String actionString() {
		return "/expense_categories";
	}
}
