/*
 * Creates or updates stored projects from the project list response, filling in client details
 * from a ClientShort list given to the constructor. The constructor indexes that list by client
 * id. In one transaction, doYourThing looks up each project by its id and copies active, code and
 * name. It adds client name, currency and symbol when the client id is known, then inserts or
 * updates the row. The projects-last-update time is recorded only after the transaction succeeds.
 */
package com.fenvirio.api;

import android.content.Context;

import com.fenvirio.ActivityUtils;
import com.fenvirio.api.GetClientsRequest.ClientShort;
import com.fenvirio.models.Account;
import com.fenvirio.db.HarvestDatabaseHelper;
import com.fenvirio.models.Project;
import com.fenvirio.data.SharedPropertiesHelper;
import app.xml.parse.XmlUtils;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GetProjectsRequest extends AbstractHarvestRequest {

	public static final String PROJECTS = "PROJECTS";

	private Map<Integer, ClientShort> clientMap;

	public GetProjectsRequest(Account account, HarvestDatabaseHelper databaseHelper, Context context, List<ClientShort> allClients) {
		super(account, databaseHelper, context);
		setDumpText(true);
		// A null list leaves the map empty, so no project gets client fields. When ids repeat, the
		// last client in the list wins.
		clientMap = new HashMap<Integer, ClientShort>();
		if (allClients != null) {
			for (ClientShort allClient : allClients) {
				clientMap.put(allClient.getId(), allClient);
			}
		}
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

							final Element projectsElem = XmlUtils.findElement(docElem, "projects");
							final NodeList projectNodeList = projectsElem.getElementsByTagName("project");
							final Dao<Project, Integer> pdao = databaseHelper.getProjectDao();

							for (int i = 0; i < projectNodeList.getLength(); i++) {
								final Element projectElem = (Element) projectNodeList.item(i);

								Integer id = XmlUtils.getInteger(projectElem, "id");
								// Elements without an id are skipped.
								if (id != null) {
									Project project = pdao.queryForId(id);
									if (project == null) {
										project = new Project();
									}

									project.setActive(XmlUtils.getBooleanValue(projectElem, "active"));
									Integer clientId = XmlUtils.getInteger(projectElem, "client-id");
									ClientShort clientShort = clientMap.get(clientId);
									// With an unknown client id the project keeps whatever client
									// fields it already had.
									if (clientShort != null) {
										project.setClientId(clientId);
										project.setClient(clientShort.getName());
										project.setCurrency(clientShort.getCurrency());
										project.setCurrencySymbol(clientShort.getCurrencySymbol());
									}
									project.setCode(XmlUtils.getText(projectElem, "code"));
									project.setName(XmlUtils.getText(projectElem, "name"));

									// New rows get the server id before create, and existing ones
									// are updated. Stored projects missing from the response are
									// left untouched.
									if (project.getId() == null) {
										project.setId(id);
										pdao.create(project);
									} else {
										pdao.update(project);
									}
								}
							}

							return null;
						}
					}
			);
			SharedPropertiesHelper.setProjectsLastUpdate(getContext(), System.currentTimeMillis());
		} catch (SQLException e) {
			// SQL errors are logged, and the last-update time is then not set.
			ActivityUtils.loge(getClass(), e);
		}
		return null;
	}

	@Override
	protected String actionString() {
		return "/projects";
	}
}
