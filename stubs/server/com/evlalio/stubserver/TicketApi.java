// Part of the stub server (a stand-in for the app's backend, see StubServer): red packets (ticket
// type "2", an amount off at one enterprise) and coupons (type "1", a special price for one service).
package com.evlalio.stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

final class TicketApi extends Api {

	TicketApi(Store st) {
		super(st);
	}

	/** Ticket types of ticketType still to be claimed in the city, nearest first. */
	JSONObject searchTicket(Req q) {
		String type = q.s("ticketType"), city = q.s("city");
		Store.Owner o = st.owners.get(q.opt("ownerId"));
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject e : st.ents.values())
			if (e.optString("cityId").equals(city))
				found.addAll(notHeld(o, st.claimable(e.optString("entId"), type)));
		return ok("tickectList", arr(rows(found, q)));
	}

	/** As searchTicket, for one enterprise; coupons also for one service when entSerId is sent. */
	JSONObject searchTicketByEnt(Req q) {
		String entId = st.ent(q.s("entId")).optString("entId"), type = q.s("ticketType"), entSerId = q.opt("entSerId");
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject t : notHeld(st.owners.get(q.opt("ownerId")), st.claimable(entId, type)))
			if (entSerId.isEmpty() || t.optString("entSerId").equals(entSerId))
				found.add(t);
		return ok("tickectList", arr(rows(found, q)));
	}

	private List<JSONObject> notHeld(Store.Owner o, List<JSONObject> types) {
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (JSONObject t : types)
			if (o == null || held(o, t.optString("ticketTypeId")) == null)
				l.add(t);
		return l;
	}

	private Store.Ticket held(Store.Owner o, String typeId) {
		for (Store.Ticket t : st.tickets.values())
			if (t.ownerId.equals(o.id) && t.typeId.equals(typeId))
				return t;
		return null;
	}

	private List<JSONObject> rows(List<JSONObject> types, Req q) {
		final double lat = q.dbl("latitude", 0), lng = q.dbl("longitude", 0);
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject t : types)
			rows.add(st.ticketTypeRow(t, lat, lng));
		Collections.sort(rows, (a, b) -> Long.compare(a.optLong("distance"), b.optLong("distance")));
		return page(rows, q, 10);
	}

	/** Claims one ticket of a type: one per owner, while the stock lasts. */
	JSONObject getTicket(Req q) {
		JSONObject type = Store.need(st.ticketTypes.get(q.s("ticketTypeId")), TICKET_NOT_FOUND);
		Store.Owner o = st.owner(q);
		if (st.expired(type))
			throw new Fail(TICKET_OUT_OF_DATE);
		if (held(o, type.optString("ticketTypeId")) != null)
			throw new Fail(TICKET_HAD_GOT);
		if (type.optInt("stock") <= 0)
			throw new Fail(TICKET_HAD_OUT);
		return ok("ticketId", st.grant(o, type, "2").id);
	}

	/**
	 * The owner's unused tickets of ticketType, newest first, with status "1" usable or "4"
	 * expired; getMode 1 (given automatically) or 2 (claimed) narrows them, none means all.
	 */
	JSONObject getTicketInfoList(Req q) {
		Store.Owner o = st.owner(q);
		String type = q.s("ticketType"), mode = q.opt("getMode");
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (Store.Ticket t : st.tickets.values())
			if (t.ownerId.equals(o.id) && !t.used && st.ticketTypes.get(t.typeId).optString("ticketType").equals(type)
					&& (mode.isEmpty() || mode.equals(t.getMode)))
				rows.add(0, st.ticketRow(t));
		return ok("ticketInfo", arr(page(rows, q, 10)));
	}

	JSONObject getTicketInfo(Req q) {
		return ok("ticketInfo", st.ticketRow(mine(st.owner(q), q.s("ticketId"))));
	}

	/** Usable tickets at an enterprise; coupons only for entSerId when it is sent. */
	JSONObject ownerTicketInEnt(Req q) {
		Store.Owner o = st.owner(q);
		String entId = st.ent(q.s("entId")).optString("entId"), type = q.s("ticketType"), entSerId = q.opt("entSerId");
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (Store.Ticket t : st.tickets.values()) {
			JSONObject tt = st.ticketTypes.get(t.typeId);
			if (t.ownerId.equals(o.id) && st.usable(t) && tt.optString("entId").equals(entId)
					&& tt.optString("ticketType").equals(type) && (entSerId.isEmpty() || tt.optString("entSerId").equals(entSerId)))
				rows.add(st.ticketRow(t));
		}
		return ok("tickectList", arr(page(rows, q, 1000)));
	}

	JSONObject countTicketByOwner(Req q) {
		Store.Owner o = st.owner(q);
		int redpacks = 0, coupons = 0;
		for (Store.Ticket t : st.tickets.values())
			if (t.ownerId.equals(o.id) && st.usable(t)) {
				if (st.ticketTypes.get(t.typeId).optString("ticketType").equals("2"))
					redpacks++;
				else
					coupons++;
			}
		return ok("redpackCount", redpacks, "couponCount", coupons);
	}

	Store.Ticket mine(Store.Owner o, String ticketId) {
		Store.Ticket t = st.tickets.get(ticketId);
		if (t == null || !t.ownerId.equals(o.id))
			throw new Fail(TICKET_NOT_FOUND);
		return t;
	}
}
