// Stands in for the app's server: the answers to the area requests (prospects, events, alerts,
// invitations, helpers, media, samples), each computed from the state the backend holds.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import static backend.Backend.format;
import static backend.Backend.no;
import static backend.Backend.now;
import static backend.Backend.num;
import static backend.Backend.parse;
import static backend.Backend.str;

class Requests {

	private static final String NO_DATE = "0000-00-00 00:00";
	private final Backend b;

	Requests(Backend backend) {
		b = backend;
	}

	JsonObject answer(int type, JsonObject msg) {
		switch (type) {
			case 9: return members();
			case 42: return modifyMember(msg.getAsJsonObject("Member"));
			case 57: return histories(member(n(msg, "MemberId")));
			case 63: return deleteMembers(msg.getAsJsonArray("MemberIds"));
			case 87: return addHistory(member(n(msg, "MemberId")), msg);
			case 88: return deleteHistory(member(n(msg, "MemberId")), str(msg, "MemberHistoryId"));
			case 98: return askForInfo(member(n(msg, "MemberId")));
			case 106: return setReminder(member(n(msg, "MemberId")), str(msg, "ReminderScheduleDateTime"));
			case 11: return events(nz(str(msg, "PostalCode")).trim(), n(msg, "Distance"));
			case 12: return saveEvent(msg.getAsJsonObject("Event"), true);
			case 23: return saveEvent(msg.getAsJsonObject("Event"), false);
			case 22: return attend(event(str(msg, "EventId")), msg.get("Attend").getAsBoolean());
			case 31: return deleteEvent(event(str(msg, "EventId")));
			case 32: return inviteToEvent(event(str(msg, "EventId")), msg);
			case 33: return invitees(event(str(msg, "EventId")));
			case 73: return obj("Country", b.data.get("Geo"), "Default", str(b.account, "Country"));
			case 5: return share(msg);
			case 60: return smsReceipt(msg);
			case 19: return alerts(msg);
			case 20: return changeAlerts(msg.getAsJsonArray("Alerts"));
			case 8: return retrieveAlert(alert(str(msg, "AlertId")), flag(msg, "MarkAsRead"));
			case 35: return alertReceipt(alert(str(msg, "AlertId")), flag(msg, "IsDismiss"));
			case 13: return obj("Helpers", helpers());
			case 14: return addHelper(msg.getAsJsonObject("Helper"));
			case 15: return deleteHelpers(msg.getAsJsonArray("DistributorIds"));
			case 16: return requestCall(msg.getAsJsonObject("Helper"));
			case 18: return callStatus(get("CallRequests", "RequestId", str(msg, "RequestId"), "This call request no longer exists."));
			case 36: return idToName(str(msg, "Id"));
			case 112: return mediaList(str(msg, "Type"), str(msg, "Search"));
			case 72: return medias(str(msg, "Type"), str(msg, "Search"));
			case 45: return templatePreview(msg);
			case 100: case 102: return saveSelfie(str(msg, "SelfieMediaId"), type == 100);
			case 101: return deleteSelfie(str(msg, "SelfieMediaId"));
			case 103: return orderSelfies(msg.getAsJsonArray("Medias"));
			case 89: return obj("Samples", samples());
			case 107: return alertSample(msg);
			case 91: return sendSample(msg.getAsJsonObject("Sample"));
			case 92: return obj("History", sents(), "RecentLabel", str(views("SendSample"), "RecentLabel"));
			case 96: return verifyAddress(msg.getAsJsonObject("Address"));
			case 108: return cancelSample(sent(str(msg, "SampleHistoryId")));
			case 109: return editSample(msg.getAsJsonObject("SentSample"));
			default: throw no("Request " + type + " is not known here.");
		}
	}

	// ---- prospects

	private JsonObject members() {
		return obj("Members", prospects(), "ProspectStates", b.data.get("ProspectStates"), "ShowProspectTransparency", 1,
				"FlagBaseURL", "{Base}/images/flags", "Countries", countries(null)[0], "Languages", b.data.get("Languages"),
				"AddHistories", b.data.get("AddHistories"));
	}

	private JsonArray prospects() {
		JsonArray list = new JsonArray();
		for (JsonObject m : all("Members")) list.add(memberOut(m));
		return list;
	}

	/** A prospect as sent: with its latest history entry. */
	private JsonObject memberOut(JsonObject m) {
		JsonObject r = m.deepCopy();
		JsonObject h = latestHistory(n(m, "MemberId"));
		r.addProperty("MemberHistoryText", h == null ? null : str(h, "Text"));
		r.addProperty("MemberHistoryStatus", h == null ? null : str(h, "Status"));
		r.addProperty("MemberHistoryDate", h == null ? NO_DATE : str(h, "Date"));
		return r;
	}

	private JsonObject member(int id) {
		return get("Members", "MemberId", id, "This prospect no longer exists.");
	}

	private JsonObject modifyMember(JsonObject in) {
		if (empty(str(in, "FirstName")) && empty(str(in, "LastName"))) throw no("Please enter the prospect's first or last name.");
		String email = str(in, "Email");
		if (!empty(email) && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw no(email + " is not a valid e-mail address.");
		int state = num(in, "ProspectState", -1);
		if (state != -1 && find("ProspectStates", "Value", state) == null) throw no("Unknown prospect state " + state + ".");
		int id = n(in, "MemberId");
		JsonObject m = id > 0 ? member(id) : new JsonObject();
		String reminder = str(in, "ReminderScheduleDateTime");
		if (!empty(reminder) && !reminder.equals(NO_DATE) && !reminder.equals(str(m, "ReminderScheduleDateTime")) && !future(reminder)) {
			throw no("Please choose a follow-up date in the future.");
		}
		int oldState = num(m, "ProspectState", -1);
		copy(in, m, "FirstName", "LastName", "Telephone", "Email", "Notes", "ReminderScheduleDateTime", "ProspectState", "Language",
				"Country", "ShippingAddress", "Interests", "Role");
		if (id <= 0) {
			m.addProperty("MemberId", b.newId());
			m.addProperty("JoinDate", now());
			arr("Members").add(m);
			history(m, "New", "Added by " + str(b.account, "UserName"));
		} else if (oldState != num(m, "ProspectState", -1)) {
			JsonObject s = find("ProspectStates", "Value", str(m, "ProspectState"));
			history(m, "State", "Marked " + (s == null ? "without state" : str(s, "Label")));
		}
		return obj("Text", name(m) + (id > 0 ? " was saved." : " was added."), "Member", memberOut(m));
	}

	private JsonObject histories(JsonObject m) {
		List<JsonObject> list = new ArrayList<>();
		for (JsonObject h : all("Histories")) if (n(h, "MemberId") == n(m, "MemberId")) list.add(h);
		list.sort(Comparator.comparing((JsonObject h) -> str(h, "Date")).reversed());
		JsonArray out = new JsonArray();
		for (JsonObject h : list) {
			out.add(obj("MemberHistoryId", n(h, "MemberHistoryId"), "IsEditable", n(h, "IsEditable"),
					"Message", str(h, "Date") + " UTC - " + str(h, "Status") + ": " + str(h, "Text")));
		}
		return obj("MemberHistories", out);
	}

	private JsonObject latestHistory(int memberId) {
		JsonObject latest = null;
		for (JsonObject h : all("Histories")) {
			if (n(h, "MemberId") == memberId && (latest == null || str(h, "Date").compareTo(str(latest, "Date")) >= 0)) latest = h;
		}
		return latest;
	}

	private JsonObject history(JsonObject m, String status, String text) {
		JsonObject h = obj("MemberHistoryId", b.newId(), "MemberId", n(m, "MemberId"), "Date", now(), "Status", status,
				"Text", text, "IsEditable", 0);
		arr("Histories").add(h);
		return h;
	}

	private JsonObject historyReply(JsonObject m) {
		JsonObject h = latestHistory(n(m, "MemberId"));
		return obj("MemberHistory", obj("MemberId", n(m, "MemberId"), "MemberHistoryDate", h == null ? NO_DATE : str(h, "Date"),
				"MemberHistoryStatus", h == null ? "" : str(h, "Status"), "MemberHistoryText", h == null ? "" : str(h, "Text")));
	}

	private JsonObject deleteMembers(JsonArray ids) {
		int count = 0;
		for (JsonElement id : ids) {
			if (removeWhere(arr("Members"), "MemberId", id.getAsString()) > 0) {
				removeWhere(arr("Histories"), "MemberId", id.getAsString());
				count++;
			}
		}
		if (count == 0) throw no("These prospects no longer exist.");
		return obj("Text", count == 1 ? "1 prospect was deleted." : count + " prospects were deleted.");
	}

	private JsonObject addHistory(JsonObject m, JsonObject msg) {
		String date = str(msg, "MemberHistoryDate");
		JsonObject h = history(m, "Note", str(msg.getAsJsonObject("History"), "Text"));
		h.addProperty("Date", empty(date) || date.equals(NO_DATE) ? now() : date);
		h.addProperty("IsEditable", 1);
		return historyReply(m);
	}

	private JsonObject deleteHistory(JsonObject m, String historyId) {
		JsonObject h = find("Histories", "MemberHistoryId", historyId);
		if (h == null || n(h, "MemberId") != n(m, "MemberId")) throw no("This history entry no longer exists.");
		if (n(h, "IsEditable") != 1) throw no("This history entry can't be deleted.");
		arr("Histories").remove(h);
		return historyReply(m);
	}

	private JsonObject askForInfo(JsonObject m) {
		String email = str(m, "Email");
		if (empty(email) && empty(str(m, "Telephone"))) throw no(name(m) + " has neither an e-mail address nor a phone number.");
		String via = !empty(email) ? "by e-mail to " + email : "by text message to " + str(m, "Telephone");
		history(m, "Info request", "Asked for details " + via);
		return obj("Text", "We asked " + name(m) + " for their details " + via + ".");
	}

	private JsonObject setReminder(JsonObject m, String date) {
		if (!future(date)) throw no("Please choose a follow-up date in the future.");
		m.addProperty("ReminderScheduleDateTime", date);
		return obj("Text", "Follow-up with " + name(m) + " set for " + date + " UTC.");
	}

	// ---- events

	/** Events near a postal code (within the distance in miles when the code's place is known), or all. */
	private JsonObject events(String postalCode, int distance) {
		JsonObject origin = b.data.getAsJsonObject("PostalCodes").getAsJsonObject(postalCode);
		JsonArray list = new JsonArray();
		for (JsonObject e : all("Events")) {
			JsonObject at = e.getAsJsonObject("Location");
			if (postalCode.isEmpty() || (origin != null && at != null && distance > 0 ? miles(origin, at) <= distance
					: postalCode.equals(str(e, "ZipCode")))) {
				list.add(eventOut(e));
			}
		}
		return obj("Events", list, "Categories", b.data.get("EventCategories"), "Languages", b.data.get("Languages"),
				"DefaultLanguage", find("Languages", "Abbr", str(b.account, "Language")),
				"DistanceInMile", distance > 0 ? String.valueOf(distance) : "", "RemindersEnabled", 1, "SHOW_PROSPECT_CONSENT", 1,
				"SHARED_METHOD_SEQUENCE", b.data.get("SharedMethods"));
	}

	private static double miles(JsonObject a, JsonObject c) {
		double lat1 = Math.toRadians(a.get("Latitude").getAsDouble());
		double lat2 = Math.toRadians(c.get("Latitude").getAsDouble());
		double dLon = Math.toRadians(c.get("Longitude").getAsDouble() - a.get("Longitude").getAsDouble());
		double h = Math.pow(Math.sin((lat2 - lat1) / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 3958.8 * Math.asin(Math.sqrt(h));
	}

	private JsonObject event(String id) {
		return get("Events", "EventId", id, "This event no longer exists.");
	}

	/** An event as this user sees it: owner, attendance and counts instead of the stored lists. */
	private JsonObject eventOut(JsonObject e) {
		JsonObject r = e.deepCopy();
		boolean attending = e.getAsJsonArray("Attendees").contains(new JsonPrimitive(me()));
		int attendees = e.getAsJsonArray("Attendees").size();
		for (JsonObject i : objs(e.getAsJsonArray("Invitees"))) attendees += n(i, "Attending") == 1 ? 1 : 0;
		r.remove("OwnerUserId");
		r.remove("Attendees");
		r.remove("Invitees");
		return copy(obj("Owner", n(e, "OwnerUserId") == me() ? 1 : 0, "Attending", attending ? 1 : 0, "Reminder", attending ? 1 : 0,
				"NumberOfInvitees", e.getAsJsonArray("Invitees").size(), "NumberOfAttendees", attendees), r,
				"Owner", "Attending", "Reminder", "NumberOfInvitees", "NumberOfAttendees");
	}

	private JsonObject saveEvent(JsonObject in, boolean create) {
		if (empty(str(in, "Title"))) throw no("Please enter a title for the event.");
		if (!future(str(in, "Date"))) throw no("Please choose a date and time in the future.");
		if (find("EventCategories", "CategoryName", str(in, "Category")) == null) throw no("Please choose a category.");
		JsonObject e;
		if (create) {
			e = obj("EventId", b.newId(), "OwnerUserId", me(), "Attendees", new JsonArray(), "Invitees", new JsonArray(),
					"CreatedByFirstName", str(b.account, "FirstName"), "CreatedByLastName", str(b.account, "LastName"), "Corporate", 0);
			arr("Events").add(e);
		} else {
			e = event(str(in, "EventId"));
			if (n(e, "OwnerUserId") != me()) throw no("Only the event's creator can change it.");
		}
		copy(in, e, "Title", "Description", "Category", "Street", "City", "State", "ZipCode", "Country", "Telephone", "Date", "Global");
		JsonObject place = b.data.getAsJsonObject("PostalCodes").getAsJsonObject(nz(str(e, "ZipCode")));
		e.remove("Location");
		if (place != null) e.add("Location", copy(place, new JsonObject(), "Latitude", "Longitude"));
		return obj("Text", "\"" + str(e, "Title") + "\" was " + (create ? "created." : "saved."), "Event", eventOut(e),
				"Members", create ? prospects() : null);
	}

	private JsonObject attend(JsonObject e, boolean attend) {
		if (!future(str(e, "Date"))) throw no("\"" + str(e, "Title") + "\" is over.");
		JsonArray attendees = e.getAsJsonArray("Attendees");
		attendees.remove(new JsonPrimitive(me()));
		if (attend) attendees.add(me());
		return obj("Text", attend ? "You are attending \"" + str(e, "Title") + "\" on " + str(e, "Date") + " UTC."
				: "You are no longer attending \"" + str(e, "Title") + "\".", "Event", eventOut(e));
	}

	private JsonObject deleteEvent(JsonObject e) {
		if (n(e, "OwnerUserId") != me()) throw no("Only the event's creator can delete it.");
		arr("Events").remove(e);
		JsonArray gone = new JsonArray();
		gone.add(eventOut(e));
		return obj("Events", gone);
	}

	private JsonObject invitees(JsonObject e) {
		JsonArray list = new JsonArray();
		for (JsonObject i : objs(e.getAsJsonArray("Invitees"))) {
			JsonObject m = find("Members", "MemberId", str(i, "MemberId"));
			if (m != null) list.add(copy(i, memberOut(m), "Attending"));
		}
		JsonObject event = eventOut(e);
		event.add("Members", list);
		return obj("ProspectStates", b.data.get("ProspectStates"), "Event", event);
	}

	/** The event as an iCalendar file, or null for an unknown one. */
	String ics(String eventId) {
		JsonObject e = find("Events", "EventId", eventId);
		Date start = e == null ? null : parse(str(e, "Date"));
		if (start == null) return null;
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		String where = nz(str(e, "Street")) + ", " + nz(str(e, "City")) + ", " + nz(str(e, "State")) + " " + nz(str(e, "ZipCode"));
		return "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//backend//events//EN\r\nBEGIN:VEVENT\r\nUID:event-" + eventId
				+ "@backend\r\nDTSTAMP:" + f.format(new Date()) + "\r\nDTSTART:" + f.format(start) + "\r\nDTEND:"
				+ f.format(new Date(start.getTime() + 3600000L)) + "\r\nSUMMARY:" + icsText(str(e, "Title")) + "\r\nDESCRIPTION:"
				+ icsText(str(e, "Description")) + "\r\nLOCATION:" + icsText(where) + "\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n";
	}

	private static String icsText(String s) {
		return nz(s).replace("\\", "\\\\").replace(",", "\\,").replace(";", "\\;").replace("\n", "\\n");
	}

	// ---- invitations and sharing

	private JsonObject inviteToEvent(JsonObject e, JsonObject msg) {
		List<JsonObject> to = recipients(msg.getAsJsonObject("Invitation"), msg.getAsJsonArray("Members"));
		JsonArray invitees = e.getAsJsonArray("Invitees");
		for (JsonObject m : to) {
			if (find(invitees, "MemberId", str(m, "MemberId")) == null) invitees.add(obj("MemberId", n(m, "MemberId"), "Attending", 0));
		}
		String text = "you're invited to " + str(e, "Title") + " on " + str(e, "Date") + " UTC in " + nz(str(e, "City"))
				+ ". Details: {Base}/public/generate-ics.php?Id=" + str(e, "EventId");
		JsonObject r = deliver(to, msg, "Invitation: " + str(e, "Title"), text, "Invited to " + str(e, "Title"));
		r.add("Event", copy(eventOut(e), new JsonObject(), "NumberOfInvitees", "NumberOfAttendees"));
		return r;
	}

	private JsonObject share(JsonObject msg) {
		JsonObject item = find(media("Items"), "TemplateId", str(msg, "TemplateId"));
		item = item != null ? item : find(media("SelfieVideos"), "TemplateId", str(msg, "TemplateId"));
		if (item == null) throw no("This content can no longer be shared.");
		JsonObject inv = msg.getAsJsonObject("Invitation");
		if (inv != null && n(inv, "MemberId") <= 0 && n(msg, "MemberId") > 0) inv.addProperty("MemberId", n(msg, "MemberId"));
		List<JsonObject> to = recipients(inv, null);
		JsonObject r = deliver(to, msg, str(item, "Title"), (nz(str(item, "Message")) + " " + nz(str(item, item.has("ViewUrl") ? "ViewUrl" : "ThumbnailUrl"))).trim(),
				"Shared " + str(item, "Title"));
		String drip = str(msg, "ReminderDripChoice");
		for (JsonObject m : to) if (!empty(drip)) history(m, "Drip", "Follow-up messages: " + drip);
		return r;
	}

	/** The prospects a send goes to: the checked members, else the invitation (a new prospect is added). */
	private List<JsonObject> recipients(JsonObject inv, JsonArray members) {
		List<JsonObject> to = new ArrayList<>();
		for (JsonObject m : members == null ? new ArrayList<JsonObject>() : objs(members)) {
			if (!m.has("Checked") || flag(m, "Checked")) to.add(member(n(m, "MemberId")));
		}
		if (to.isEmpty() && inv != null) {
			JsonObject m = inv;
			if (n(inv, "MemberId") <= 0) {
				m = copy(inv, obj("ShippingAddress", inv.get("Address"), "ProspectState", n(all("ProspectStates").get(0), "Value"),
						"Country", str(b.account, "Country"), "Language", str(b.account, "Language")), "FirstName", "LastName",
						"Telephone", "Email");
				m = modifyMember(m).getAsJsonObject("Member");
			}
			to.add(member(n(m, "MemberId")));
		}
		if (to.isEmpty()) throw no("Please choose who to send to.");
		return to;
	}

	/** The send by the chosen method: by the server's e-mail, or the text the app sends itself. */
	private JsonObject deliver(List<JsonObject> to, JsonObject msg, String subject, String text, String historyText) {
		int method = n(msg, "Method");
		int app = n(msg, "MethodApp");
		boolean email = method == 7 || method == 0 && app == 2;
		List<String> emails = new ArrayList<>();
		List<String> phones = new ArrayList<>();
		for (JsonObject m : to) {
			if (email && empty(str(m, "Email"))) throw no(name(m) + " has no e-mail address.");
			if (method == 1 && app == 0 && empty(str(m, "Telephone"))) throw no(name(m) + " has no phone number.");
			emails.add(str(m, "Email"));
			phones.add(str(m, "Telephone"));
		}
		String greeting = "Hi " + (to.size() == 1 ? str(to.get(0), "FirstName") : "all") + ", " + text + " - "
				+ str(b.account, "UserName");
		JsonObject r;
		if (method == 7) {
			r = obj("Text", "Sent by e-mail to " + String.join(", ", emails) + ".");
		} else if (email) {
			r = obj("Email", obj("EmailSubject", subject, "EmailAddress", String.join(",", emails), "EmailText", greeting));
		} else if (method == 1) {
			JsonArray sms = new JsonArray();
			sms.add(obj("SmsText", greeting, "SmsPhoneNumbers", String.join(",", phones)));
			r = app > 0 ? obj("Sms", sms, "MethodApp", app)
					: obj("Sms", sms, "SmsFirstTimeMsg", "Your phone's messages app opens with the text ready: just press send.");
		} else {
			throw no("Please choose how to send.");
		}
		String reminder = str(msg, "ReminderScheduleDateTime");
		for (JsonObject m : to) {
			history(m, email ? "E-mailed" : "Texted", historyText);
			if (future(reminder)) m.addProperty("ReminderScheduleDateTime", reminder);
		}
		return r;
	}

	private JsonObject smsReceipt(JsonObject msg) {
		int count = 0;
		for (JsonObject m : all("Members")) {
			if (!empty(str(m, "Telephone")) && nz(str(msg, "PhoneNumber")).contains(str(m, "Telephone"))) {
				history(m, "Text", n(msg, "StatusCode") == 0 ? "Text message sent" : "Text message not sent");
				count++;
			}
		}
		return obj("Recorded", count);
	}

	// ---- alerts

	int unreadCount() {
		int count = 0;
		for (JsonObject a : all("Alerts")) count += "UNREAD".equals(str(a, "Status")) ? 1 : 0;
		return count;
	}

	private JsonObject alert(String id) {
		return get("Alerts", "AlertId", id, "This alert is no longer available.");
	}

	/** A page of alerts by filter and search, older than the given one; a marker row when more remain. */
	private JsonObject alerts(JsonObject msg) {
		String filter = str(msg, "Filter");
		boolean deleted = flag(msg, "ShowDeleted") || "DELETED".equals(filter);
		String criteria = nz(str(msg, "Criteria")).toLowerCase(Locale.ROOT);
		JsonObject oldest = msg.has("OldestAlertId") ? find("Alerts", "AlertId", str(msg, "OldestAlertId")) : null;
		List<JsonObject> list = new ArrayList<>();
		for (JsonObject a : all("Alerts")) {
			String status = str(a, "Status");
			if ((deleted ? status.equals("DELETED") : !status.equals("DELETED") && (filter == null || filter.equals("ALL")
					|| filter.equals(status))) && (str(a, "Title") + " " + str(a, "Text")).toLowerCase(Locale.ROOT).contains(criteria)
					&& (oldest == null || str(a, "CreateDate").compareTo(str(oldest, "CreateDate")) < 0)) {
				list.add(a);
			}
		}
		list.sort(Comparator.comparing((JsonObject a) -> str(a, "CreateDate")).reversed());
		int page = num(b.data, "AlertPageSize", 10);
		JsonArray out = new JsonArray();
		for (int i = 0; i < Math.min(page, list.size()); i++) out.add(alertOut(list.get(i)));
		if (list.size() > page) {
			JsonObject last = list.get(page - 1);
			out.add(obj("AlertId", n(last, "AlertId"), "MoreAlertsItem", true, "Title", "Load older alerts", "Status", "READ",
					"CreateDate", format(new Date(parse(str(last, "CreateDate")).getTime() - 60000L)), "ExpireDate", NO_DATE));
		}
		return obj("Alerts", out, "Append", oldest == null ? 0 : 1, "UnreadAlertCount", unreadCount());
	}

	private static JsonObject alertOut(JsonObject a) {
		JsonObject r = a.deepCopy();
		r.remove("Html");
		return r;
	}

	private JsonObject changeAlerts(JsonArray changes) {
		JsonArray out = new JsonArray();
		for (JsonObject c : objs(changes)) {
			JsonObject a = alert(str(c, "AlertId"));
			if ("DELETED".equals(str(c, "Status")) && "DELETED".equals(str(a, "Status"))) {
				throw no("You can't delete an alert that is already deleted.");
			}
			a.add("Status", c.get("Status"));
			out.add(alertOut(a));
		}
		return obj("Alerts", out, "Append", 0, "UnreadAlertCount", unreadCount());
	}

	private JsonObject retrieveAlert(JsonObject a, boolean markRead) {
		if (markRead && "UNREAD".equals(str(a, "Status"))) a.addProperty("Status", "READ");
		return obj("Status", 1, "Text", a.has("Html") ? str(a, "Html") : str(a, "Text"), "AlertFlag", 1,
				"AlertId", n(a, "AlertId"), "UnreadCount", unreadCount());
	}

	private JsonObject alertReceipt(JsonObject a, boolean dismiss) {
		a.addProperty(dismiss ? "DismissedDate" : "ReceiptDate", now());
		return copy(a, new JsonObject(), "AlertId", "ReceiptDate", "DismissedDate");
	}

	// ---- helpers and three-way calls

	/** The helpers; one still pending is accepted once HelperAcceptSeconds have passed since it was added. */
	private JsonArray helpers() {
		JsonArray out = new JsonArray();
		for (JsonObject h : all("Helpers")) {
			if (!h.has("AddedAt")) h.addProperty("AddedAt", System.currentTimeMillis());
			if ("PENDING".equals(str(h, "Status")) && seconds(h, "AddedAt") >= num(b.data, "HelperAcceptSeconds", 30)) {
				h.addProperty("Status", "ACCEPTED");
				h.addProperty("StatusDateTime", now());
			}
			out.add(copy(h, new JsonObject(), "DistributorId", "FirstName", "LastName", "Status", "StatusDateTime"));
		}
		return out;
	}

	private JsonObject idToName(String id) {
		JsonObject person = b.data.getAsJsonObject("Distributors").getAsJsonObject(nz(id).trim());
		if (person == null) throw no("No distributor has the id " + id + ".");
		return copy(person, obj("Id", id.trim()), "FirstName", "LastName");
	}

	private JsonObject addHelper(JsonObject in) {
		JsonObject h = idToName(str(in, "DistributorId"));
		if (str(h, "Id").equals(str(b.account, "DistributorId"))) throw no("You can't add yourself as a helper.");
		if (find("Helpers", "DistributorId", str(h, "Id")) != null) throw no(name(h) + " is already one of your helpers.");
		arr("Helpers").add(copy(h, obj("DistributorId", str(h, "Id"), "Status", "PENDING", "StatusDateTime", now()), "FirstName", "LastName"));
		return obj("Helper", find(helpers(), "DistributorId", str(h, "Id")), "Text", "We asked " + name(h) + " to be your helper.");
	}

	private JsonObject deleteHelpers(JsonArray ids) {
		int count = 0;
		for (JsonElement id : ids) count += removeWhere(arr("Helpers"), "DistributorId", id.getAsString());
		if (count == 0) throw no("This helper is no longer on your list.");
		return obj("Deleted", count);
	}

	private JsonObject requestCall(JsonObject in) {
		JsonObject h = find(helpers(), "DistributorId", str(in, "DistributorId"));
		if (h == null) throw no("This helper is no longer on your list.");
		if (!"ACCEPTED".equals(str(h, "Status"))) throw no(str(h, "FirstName") + " has not accepted your helper request yet.");
		JsonObject call = obj("RequestId", b.newId(), "DistributorId", str(h, "DistributorId"), "At", System.currentTimeMillis());
		arr("CallRequests").add(call);
		return copy(call, obj("StatusRequestDelay", num(b.data, "CallStatusDelaySeconds", 3)), "RequestId", "DistributorId");
	}

	/** In progress (0) until CallConnectSeconds have passed, then connected (1); 2 when the helper is gone. */
	private JsonObject callStatus(JsonObject call) {
		call.addProperty("Polls", n(call, "Polls") + 1);
		JsonObject h = find("Helpers", "DistributorId", str(call, "DistributorId"));
		boolean ready = seconds(call, "At") >= num(b.data, "CallConnectSeconds", 6);
		return copy(call, obj("RequestStatus", h == null ? 2 : ready ? 1 : 0, "Text", h == null ? "This helper is no longer on your list."
				: ready ? name(h) + " is calling you now to join the call." : "Waiting for " + name(h) + " to answer."),
				"RequestId", "DistributorId");
	}

	// ---- media

	private JsonArray media(String key) {
		return b.data.getAsJsonObject("Media").getAsJsonArray(key);
	}

	JsonObject mediaItem(String videoType, String id) {
		for (JsonObject i : objs(media("Items"))) if (videoType.equals(str(i, "VideoType")) && id.equals(str(i, "Id"))) return i;
		return null;
	}

	private JsonObject mediaList(String type, String search) {
		JsonObject lists = b.data.getAsJsonObject("Media").getAsJsonObject("Lists").getAsJsonObject(nz(type));
		if (lists == null) throw no("There is no media list " + type + ".");
		JsonObject out = new JsonObject();
		JsonObject countries = new JsonObject();
		for (Map.Entry<String, JsonElement> c : lists.entrySet()) {
			for (Map.Entry<String, JsonElement> l : c.getValue().getAsJsonObject().entrySet()) {
				JsonArray rows = new JsonArray();
				for (JsonObject row : objs(l.getValue().getAsJsonArray())) if (matches(search, str(row, "text"))) rows.add(row);
				child(out, c.getKey()).add(l.getKey(), rows);
				addLanguage(countries, c.getKey(), l.getKey());
			}
		}
		return obj("MediaList", out, "MediaListCountries", countries, "LeftIcon", "{Base}/images/icon_list.png", "Countries",
				countries(countries)[1], "Languages", languages(), "DefaultCountry", str(b.account, "Country"),
				"DefaultLanguage", str(b.account, "Language"));
	}

	/** The grid: country, language, category, then the items (a selfie category holds this user's videos). */
	private JsonObject medias(String type, String search) {
		JsonObject tree = new JsonObject();
		JsonObject countries = new JsonObject();
		for (JsonObject cat : objs(media("Categories"))) {
			if (!nz(type).equals(str(cat, "Type"))) continue;
			JsonObject items = new JsonObject();
			if (n(cat, "IsSelfieVideo") == 1) {
				JsonArray own = new JsonArray();
				for (JsonObject s : sorted(media("SelfieVideos"))) own.add(s);
				items.add("own", obj("Category", obj("CategoryId", n(cat, "CategoryId") * 10, "Title", "My videos", "PlusButton", "1"),
						"Medias", own));
			}
			for (JsonObject i : sorted(media("Items"))) {
				if (n(i, "CategoryId") == n(cat, "CategoryId") && matches(search, str(i, "Title") + " " + str(i, "Message"))) {
					items.add("m" + str(i, "MediaId"), i);
				}
			}
			if (items.size() > 0) {
				child(child(tree, str(cat, "Country")), str(cat, "Language")).add("c" + str(cat, "CategoryId"),
						obj("Category", cat, "Medias", items));
				addLanguage(countries, str(cat, "Country"), str(cat, "Language"));
			}
		}
		JsonObject inner = obj("Medias", tree, "MediasCountries", countries, "Countries", countries(countries)[1],
				"Languages", languages(), "DefaultCountry", str(b.account, "Country"), "DefaultLanguage", str(b.account, "Language"),
				"ShareShowPreview", "1", "DontPostToApps", new JsonArray());
		return obj("Medias", inner, "SHARED_METHOD_SEQUENCE", b.data.get("SharedMethods"), "SHOW_PROSPECT_CONSENT", 1,
				"ShowExpandCollapse", 0, "DripCampaign", b.data.getAsJsonObject("Media").get("DripCampaign"));
	}

	private JsonArray languages() {
		JsonArray list = new JsonArray();
		for (JsonObject l : all("Languages")) list.add(obj("language", str(l, "Abbr"), "Local", str(l, "Name"), "English", str(l, "English")));
		return list;
	}

	private JsonObject templatePreview(JsonObject msg) {
		String html = str(b.data.getAsJsonObject("Media").getAsJsonObject("Templates"), nz(str(msg, "TemplateId")));
		if (html == null) throw no("This template no longer exists.");
		// For a prospect the names are filled in; for the user's own id the app fills in its recipient.
		JsonObject m = find("Members", "MemberId", str(msg, "MemberId"));
		if (m != null) html = html.replace("@FIRST_NAME", nz(str(m, "FirstName"))).replace("@LAST_NAME", nz(str(m, "LastName")));
		JsonObject selfie = find(media("SelfieVideos"), "SelfieMediaId", str(msg, "SelfieMediaId"));
		html = html.replace("{UserName}", str(b.account, "UserName"))
				.replace("{Video}", selfie == null ? "" : "<p><a href=\"" + str(selfie, "ViewUrl") + "\">" + str(selfie, "Title") + "</a></p>");
		return obj("Template", obj("Html", html));
	}

	/** A video recorded on the stand-in recorder page: 100 files a new one, 102 takes the new recording of one. */
	private JsonObject saveSelfie(String id, boolean add) {
		JsonArray own = media("SelfieVideos");
		JsonObject s = find(own, "SelfieMediaId", id);
		JsonObject take = find(media("Recordings"), "SelfieMediaId", id);
		if (add ? take == null || s != null : s == null) throw no("This video recording could not be found.");
		if (add) {
			s = obj("SelfieMediaId", id, "MediaId", id, "Id", id, "MediaType", "S", "Title", "My video " + (own.size() + 1),
					"Sequence", own.size() + 1, "ShareDisabled", 0, "PostDisabled", 1, "TemplateId", "selfie",
					"ThumbnailUrl", "{Base}/images/selfie_" + id + ".png", "ViewUrl", "{Base}/selfie/view?Id=" + id);
			own.add(s);
		}
		if (take != null) {
			copy(take, s, "LengthInSec", "ModDate");
			media("Recordings").remove(take);
		}
		return copy(s, obj("Text", add ? "Your video was saved." : "Your video was updated."), s.keySet().toArray(new String[0]));
	}

	/** The recorder page the selfie links open (new, edit, view): a fresh take and the links that file it. */
	String recorder(String action, String id) {
		if (action.equals("new")) {
			id = "sv" + b.newId();
		} else if (!action.matches("edit|view") || find(media("SelfieVideos"), "SelfieMediaId", id) == null) {
			return null;
		}
		if (!action.equals("view")) {
			media("Recordings").add(obj("SelfieMediaId", id, "LengthInSec", String.valueOf(10 + Math.abs(id.hashCode() % 50)),
					"ModDate", now()));
		}
		return "<html><body><h3>Video " + id + "</h3>" + (action.equals("view") ? ""
				: "<p><a href=\"pridalor://vendoti:" + action + ":" + id + "\">Save</a></p>" + (action.equals("edit")
				? "<p><a href=\"pridalor://vendoti:delete:" + id + "\">Delete</a></p>" : "")) + "</body></html>";
	}

	private JsonObject deleteSelfie(String id) {
		if (removeWhere(media("SelfieVideos"), "SelfieMediaId", id) == 0) throw no("This video was already deleted.");
		return obj("Text", "Your video was deleted.");
	}

	private JsonObject orderSelfies(JsonArray order) {
		int seq = 1;
		for (JsonObject o : objs(order)) {
			JsonObject s = find(media("SelfieVideos"), "SelfieMediaId", str(o, "SelfieMediaId"));
			if (s != null) s.addProperty("Sequence", seq++);
		}
		if (seq == 1) throw no("None of these videos could be found.");
		return obj("Text", "The new order of your " + (seq - 1) + " videos was saved.");
	}

	// ---- samples

	private JsonObject samplesData() {
		return b.data.getAsJsonObject("Samples");
	}

	private JsonObject views(String name) {
		return samplesData().getAsJsonObject("Views").getAsJsonObject(name);
	}

	/** The samples pages: credits and recent sends, and the samples on offer by country and language. */
	private JsonObject samples() {
		JsonObject views = samplesData().getAsJsonObject("Views").deepCopy();
		JsonArray recent = new JsonArray();
		for (JsonElement s : sents()) if (recent.size() < 3) recent.add(s);
		if (views.has("SendSample")) {
			views.getAsJsonObject("SendSample").add("Sents", recent);
			views.getAsJsonObject("SendSample").add("Credits", b.account.get("Credits"));
		}
		JsonObject byCountry = new JsonObject();
		JsonObject countries = new JsonObject();
		for (JsonObject s : sorted(samplesData().getAsJsonArray("Catalog"))) {
			JsonObject lang = child(byCountry, str(s, "Country"));
			if (!lang.has(str(s, "Language"))) lang.add(str(s, "Language"), new JsonArray());
			lang.getAsJsonArray(str(s, "Language")).add(copy(s, obj("Id", str(s, "SampleSKU")), "Title", "SubTitle", "Thumbnail",
					"ButtonLabel", "Sequence"));
			addLanguage(countries, str(s, "Country"), str(s, "Language"));
		}
		views.getAsJsonObject("ChooseSample").add("Samples", byCountry);
		JsonObject states = new JsonObject();
		for (Map.Entry<String, JsonElement> g : b.data.getAsJsonObject("Geo").entrySet()) {
			states.add(g.getKey(), copy(g.getValue().getAsJsonObject(), new JsonObject(), "States"));
		}
		return obj("Views", views, "Countries", countries(countries)[0], "Languages", b.data.get("Languages"),
				"SamplesCountries", countries, "DefaultCountry", str(b.account, "Country"), "DefaultLanguage", str(b.account, "Language"),
				"States", states, "NoCredits", 0, "SHOW_PROSPECT_CONSENT", 1,
				"CountryShippingMustMatchProductMsg", str(samplesData(), "CountryShippingMustMatchProductMsg"));
	}

	private JsonObject sample(String sku) {
		return get(samplesData().getAsJsonArray("Catalog"), "SampleSKU", sku, "This sample is no longer offered.");
	}

	/** Request 107: the samples pages as 89 gives them, and the send details of the alert's sample and prospect. */
	private JsonObject alertSample(JsonObject msg) {
		JsonObject s = sample(str(msg, "SampleSKU"));
		JsonObject info = obj("SampleSKU", str(s, "SampleSKU"), "SampleTitle", str(s, "Title"), "SampleUrl", str(s, "Thumbnail"));
		if (n(msg, "MemberId") > 0) {
			JsonObject m = member(n(msg, "MemberId"));
			copy(m, info, "FirstName", "LastName", "Email");
			info.add("Phone", m.get("Telephone"));
			JsonElement a = m.get("ShippingAddress");
			a = a != null && a.isJsonObject() ? a : new JsonObject();
			copy(a.getAsJsonObject(), info, "AddressStreet1", "AddressStreet2", "AddressCity", "AddressState", "AddressZipCode", "AddressCountry");
			info.addProperty("MemberId", str(m, "MemberId"));
		}
		return obj("Samples", obj("pridaLorApi", obj("Response", obj("Samples", samples()))), "SendInfo", info);
	}

	/** The samples sent, newest first. */
	private JsonArray sents() {
		List<JsonObject> list = objs(samplesData().getAsJsonArray("Sent"));
		list.sort(Comparator.comparing((JsonObject s) -> str(s, "Date")).reversed());
		JsonArray out = new JsonArray();
		for (JsonObject s : list) out.add(copy(obj("Sequence", out.size() + 1), s.deepCopy(), "Sequence"));
		return out;
	}

	private JsonObject sent(String id) {
		return get(samplesData().getAsJsonArray("Sent"), "SampleHistoryId", id, "This sample can no longer be found.");
	}

	/** Request 91: checks the details and the country, takes a credit and records the send. */
	private JsonObject sendSample(JsonObject in) {
		JsonObject s = sample(str(in, "SampleSKU"));
		for (String k : new String[]{"FirstName", "AddressStreet1", "AddressCity", "AddressZipCode", "AddressCountry"}) {
			if (empty(str(in, k))) return obj("Status", 0, "Text", "The shipping details are incomplete (" + k + ").");
		}
		if (!str(s, "Country").equals(str(in, "AddressCountry"))) {
			return obj("Status", 0, "Text", str(samplesData(), "CountryShippingMustMatchProductMsg"));
		}
		int credits = n(b.account, "Credits");
		if (credits <= 0) return obj("Status", 0, "Text", "You have no sample credits left.", "NoCreditsUrl", str(samplesData(), "NoCreditsUrl"));
		b.account.addProperty("Credits", credits - 1);
		String id = String.valueOf(b.newId());
		JsonObject row = copy(s, obj("SampleHistoryId", id, "Date", now(), "StatusLbl", "Submitted", "StatusCode", "S",
				"ButtonLbl", "Cancel", "OrderId", "O" + id, "ErrorColor", -2, "ProspectMemberId", nz(str(in, "MemberId")),
				"ProspectName", (nz(str(in, "FirstName")) + " " + nz(str(in, "LastName"))).trim(), "TrackingNumber", "",
				"ProspectAddress", str(in, "AddressCity") + " " + nz(str(in, "AddressState")) + " " + str(in, "AddressCountry")),
				"Title", "SampleSKU", "Thumbnail");
		String[][] keys = {{"FirstName", "FirstName"}, {"LastName", "LastName"}, {"Email", "Email"}, {"Telephone", "Phone"},
				{"Street", "AddressStreet1"}, {"Street2", "AddressStreet2"}, {"City", "AddressCity"}, {"StateAbbr", "AddressState"},
				{"PostalCode", "AddressZipCode"}, {"CountryAbbr", "AddressCountry"}};
		for (String[] k : keys) row.addProperty(k[0], nz(str(in, k[1])));
		samplesData().getAsJsonArray("Sent").add(row);
		JsonObject m = find("Members", "MemberId", str(in, "MemberId"));
		if (m != null) history(m, "Sample", "Sent " + str(s, "Title"));
		return obj("Status", 1, "Text", str(s, "Title") + " is on its way to " + str(row, "ProspectName") + ". Credits left: "
				+ (credits - 1) + ".");
	}

	/** Valid when the postal code is known with that city and state; else the known place as the suggestion. */
	private JsonObject verifyAddress(JsonObject a) {
		JsonObject place = b.data.getAsJsonObject("PostalCodes").getAsJsonObject(nz(str(a, "AddressZipCode")).trim());
		JsonObject r = obj("Street1", str(a, "AddressStreet1"), "Street2", str(a, "AddressStreet2"), "City", str(a, "AddressCity"),
				"State", str(a, "AddressState"), "PostalCode", str(a, "AddressZipCode"), "Country", str(a, "AddressCountry"),
				"TitleExisting", "You entered", "EnterNewButtonLabel", "Enter a new address", "UseExistingButtonLabel", "Use what I entered");
		if (place == null) return copy(r, obj("Valid", 0, "Text", "We could not find the postal code " + str(a, "AddressZipCode") + "."),
				r.keySet().toArray(new String[0]));
		if (str(place, "City").equalsIgnoreCase(nz(str(a, "AddressCity"))) && str(place, "State").equalsIgnoreCase(nz(str(a, "AddressState")))) {
			r.addProperty("Valid", 1);
			return r;
		}
		return copy(r, obj("Valid", 0, "Text", "The postal code " + str(a, "AddressZipCode") + " belongs to " + str(place, "City") + ", "
				+ str(place, "State") + ".", "TitleSuggested", "We suggest", "UseSuggestedButtonLabel", "Use the suggestion",
				"Street1Suggested", str(a, "AddressStreet1"), "Street2Suggested", str(a, "AddressStreet2"), "PostalCodeSuggested",
				str(a, "AddressZipCode"), "CitySuggested", str(place, "City"), "StateSuggested", str(place, "State"),
				"CountrySuggested", str(place, "Country")), r.keySet().toArray(new String[0]));
	}

	private JsonObject cancelSample(JsonObject s) {
		if (!"S".equals(str(s, "StatusCode"))) throw no("This sample is already " + str(s, "StatusLbl").toLowerCase(Locale.ROOT) + ".");
		b.account.addProperty("Credits", n(b.account, "Credits") + 1);
		copy(obj("StatusCode", "C", "StatusLbl", "Cancelled", "ButtonLbl", ""), s, "StatusCode", "StatusLbl", "ButtonLbl");
		return copy(s, obj("Text", "The sample was cancelled and its credit returned.", "CreditsRemaining", b.account.get("Credits")),
				"StatusLbl", "StatusCode", "ButtonLbl");
	}

	private JsonObject editSample(JsonObject in) {
		JsonObject s = sent(str(in, "SampleHistoryId"));
		if (!"S".equals(str(s, "StatusCode"))) throw no("This sample is already " + str(s, "StatusLbl").toLowerCase(Locale.ROOT) + ".");
		copy(in, s, "FirstName", "LastName", "Email", "Telephone", "Street", "Street2", "City", "StateAbbr", "PostalCode");
		s.addProperty("ProspectAddress", nz(str(s, "City")) + " " + nz(str(s, "StateAbbr")) + " " + nz(str(s, "CountryAbbr")));
		return copy(s, obj("Text", "The shipping address was changed."), "ProspectAddress");
	}

	// ---- helpers

	private JsonArray arr(String key) {
		return b.data.getAsJsonArray(key);
	}

	private List<JsonObject> all(String key) {
		return objs(arr(key));
	}

	private int me() {
		return n(b.account, "UserId");
	}

	/** [0] a list of {Name, Abbr}, [1] a map from abbreviation to name: all countries, or those given. */
	private JsonElement[] countries(JsonObject only) {
		JsonArray list = new JsonArray();
		JsonObject names = new JsonObject();
		for (Map.Entry<String, JsonElement> g : b.data.getAsJsonObject("Geo").entrySet()) {
			if (only == null || only.has(g.getKey())) {
				list.add(obj("Name", str(g.getValue().getAsJsonObject(), "Name"), "Abbr", g.getKey()));
				names.add(g.getKey(), g.getValue().getAsJsonObject().get("Name"));
			}
		}
		return new JsonElement[]{list, names};
	}

	private static void addLanguage(JsonObject countries, String country, String language) {
		if (!countries.has(country)) countries.add(country, new JsonArray());
		if (!countries.getAsJsonArray(country).contains(new JsonPrimitive(language))) countries.getAsJsonArray(country).add(language);
	}

	private JsonObject find(String arrayKey, String key, Object value) {
		return find(arr(arrayKey), key, value);
	}

	private static JsonObject find(JsonArray array, String key, Object value) {
		for (JsonObject o : objs(array)) if (value != null && String.valueOf(value).equals(str(o, key))) return o;
		return null;
	}

	private JsonObject get(String arrayKey, String key, Object value, String missing) {
		return get(arr(arrayKey), key, value, missing);
	}

	private static JsonObject get(JsonArray array, String key, Object value, String missing) {
		JsonObject o = find(array, key, value);
		if (o == null) throw no(missing);
		return o;
	}

	private static int removeWhere(JsonArray array, String key, String value) {
		int count = 0;
		for (int i = array.size() - 1; i >= 0; i--) {
			if (value.equals(str(array.get(i).getAsJsonObject(), key))) {
				array.remove(i);
				count++;
			}
		}
		return count;
	}

	/** Copies the keys from one object into another where the source has them; returns the target. */
	private static JsonObject copy(JsonObject from, JsonObject to, String... keys) {
		for (String k : keys) if (from.has(k)) to.add(k, from.get(k));
		return to;
	}

	private static List<JsonObject> objs(JsonArray array) {
		List<JsonObject> list = new ArrayList<>();
		for (JsonElement e : array) list.add(e.getAsJsonObject());
		return list;
	}

	private static List<JsonObject> sorted(JsonArray array) {
		List<JsonObject> list = objs(array);
		list.sort(Comparator.comparingInt(o -> n(o, "Sequence")));
		return list;
	}

	private static JsonObject child(JsonObject parent, String key) {
		if (!parent.has(key)) parent.add(key, new JsonObject());
		return parent.getAsJsonObject(key);
	}

	private static boolean matches(String search, String text) {
		return text.toLowerCase(Locale.ROOT).contains(nz(search).toLowerCase(Locale.ROOT));
	}

	private static long seconds(JsonObject o, String millisKey) {
		return (System.currentTimeMillis() - o.get(millisKey).getAsLong()) / 1000;
	}

	private static boolean future(String date) {
		Date d = date == null ? null : parse(date);
		return d != null && d.after(new Date());
	}

	private static boolean flag(JsonObject o, String key) {
		return o.has(key) && o.get(key).getAsBoolean();
	}

	private static int n(JsonObject o, String key) {
		return num(o, key, 0);
	}

	private static boolean empty(String s) {
		return s == null || s.trim().isEmpty();
	}

	private static String name(JsonObject o) {
		return (nz(str(o, "FirstName")) + " " + nz(str(o, "LastName"))).trim();
	}

	private static String nz(String s) {
		return s == null ? "" : s;
	}

	static JsonObject obj(Object... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < kv.length; i += 2) {
			Object v = kv[i + 1];
			if (v instanceof JsonElement) {
				o.add((String) kv[i], (JsonElement) v);
			} else if (v instanceof Number) {
				o.addProperty((String) kv[i], (Number) v);
			} else if (v instanceof Boolean) {
				o.addProperty((String) kv[i], (Boolean) v);
			} else if (v != null) {
				o.addProperty((String) kv[i], v.toString());
			}
		}
		return o;
	}
}
