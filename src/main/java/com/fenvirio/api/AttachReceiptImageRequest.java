/*
 * Sets dumpText so every answer is logged, and replaces the base class's text entity with the raw
 * image file, so getBody is never used. The expense element of the answer is turned into an
 * Expense through HarvestUtils with the request's database helper.
 */
package com.fenvirio.api;

import android.content.Context;

import com.fenvirio.db.HarvestDatabaseHelper;
import com.fenvirio.models.Account;
import com.fenvirio.models.Expense;
import com.fenvirio.util.HarvestUtils;

import app.xml.parse.XmlUtils;

import java.io.File;
import java.sql.SQLException;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Uploads the image file of a synced expense as its receipt, POST /expenses/{id}/receipt, and
 * returns the expense as the server keeps it afterwards.
 */
public class AttachReceiptImageRequest extends AbstractHarvestRequest {

	private Integer expenseId;
	private String img;

	public AttachReceiptImageRequest(Account account, HarvestDatabaseHelper helper, Context context, Integer expenseId, String img) {
		super(account, helper, context);
		setDumpText(true);
		this.expenseId = expenseId;
		this.img = img;
	}

	@Override
	protected boolean isGet() {
		return false;
	}

	@Override
	protected HttpEntity buildEntity() {
		// The type is chosen from the extension regardless of case: "scan.PNG" is sent as
		// image/png, and every other name, ".jpg" or not, as image/jpeg.
		return new FileEntity(new File(img), img.toLowerCase().endsWith(".png") ? ContentType.IMAGE_PNG : ContentType.IMAGE_JPEG);
	}

	@Override
	protected Object doYourThing(Document document, HarvestDatabaseHelper helper) {
		// If the answer holds no expense element, the result is null instead of an exception.
		Element expense = XmlUtils.findElement(document.getDocumentElement(), "expense");
		try {
			return expense == null ? null : HarvestUtils.parseExpenseFromXml(expense, helper);
		} catch (SQLException e) {
			// doYourThing cannot declare SQLException, so it is wrapped; execute converts only
			// IOException, so this reaches its caller.
			throw new RuntimeException(e);
		}
	}

	@Override
	protected String actionString() {
		return "/expenses/" + expenseId + "/receipt";
	}
}
