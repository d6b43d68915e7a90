#!/usr/bin/env python3
"""Stand-in for the app's server, which can't be had here: the calls the app makes under /blablabot/app,
state in memory. Usage: server.py PORT. Logs each request to stdout. The Google sign-in pages are stood in
for by a redirect to the app with a one-time token for the asked role; each sign-in is a new account."""
import itertools, json, math, secrets, sys, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

BASE = "/blablabot/app"
# Places the route estimate knows, as typed (any case), and their coordinates.
PLACES = {
    "тирана": (41.3275, 19.8187), "аэропорт тираны": (41.4147, 19.7206), "дуррес": (41.3246, 19.4565),
    "влёра": (40.4661, 19.4914), "шкодер": (42.0693, 19.5033), "берат": (40.7058, 19.9522),
    "саранда": (39.8756, 20.0053), "ксамиль": (39.7667, 19.9997),
}
ROAD_FACTOR = 1.3
TARIFF = {"economy": 0.9, "premium": 1.3, "vip": 2.0}  # euros per road km

login_tokens, accounts, orders, messages, push_tokens = {}, {}, [], {}, {}  # by: token, api token, -, order id, account id
ids = itertools.count(1)


def money(value):
    return "%d" % value if float(value).is_integer() else "%.2f" % value


def distance_km(a, b):
    (lat1, lng1), (lat2, lng2) = [(math.radians(x), math.radians(y)) for x, y in (a, b)]
    h = math.sin((lat2 - lat1) / 2) ** 2 + math.cos(lat1) * math.cos(lat2) * math.sin((lng2 - lng1) / 2) ** 2
    return 6371 * 2 * math.asin(math.sqrt(h))


def sign_in(role, host):  # "auto" is a client
    n, api_token, pages = next(ids), secrets.token_hex(16), "http://%s%s/cabinet/" % (host, BASE)
    if role == "driver":
        person = {"id": n, "name": "Водитель %d" % n, "email": "driver%d@example.com" % n, "city": "Тирана",
                  "web_url": pages + "driver/%d" % n}
    elif role == "admin":
        person = {"id": n, "name": "Админ %d" % n, "driver_id": n, "web_url": pages + "admin",
                  "driver_web_url": pages + "driver/%d" % n}
    else:
        role, person = "client", {"id": n, "name": "Клиент %d" % n, "email": "client%d@example.com" % n}
    accounts[api_token] = person
    return {"role": role, "user" if role == "client" else role: person, "api_token": api_token}


class Handler(BaseHTTPRequestHandler):
    def answer(self, code, body=None, location="", html=""):
        data = (html or json.dumps(body or {})).encode()
        self.send_response(code)
        if location:
            self.send_header("Location", location)
        self.send_header("Content-Type", "text/html; charset=utf-8" if html else "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)
        print("%s %s -> %d%s %s" % (self.command, self.path, code, self.who, self.body), flush=True)

    def log_message(self, *args):
        pass  # answer() logs

    def handle_request(self):
        url = urlsplit(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        path = url.path[len(BASE):].strip("/") if url.path.startswith(BASE) else "?"
        self.body = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode()
        self.who = ""
        if path == "android-login/google":
            token = secrets.token_hex(8)
            login_tokens[token] = query.get("role", "auto")
            return self.answer(302, location="jaldanex://google-auth?token=" + token)
        if path == "android-login/google/consume":
            role = login_tokens.pop(query.get("token", ""), None)
            if role is None:
                return self.answer(401, {"error": "unknown or used token"})
            return self.answer(200, sign_in(role, self.headers["Host"]))
        if path.startswith("cabinet/"):
            return self.answer(200, html="<!doctype html><h1>Кабинет: %s</h1>" % path[len("cabinet/"):])
        auth = self.headers.get("Authorization", "")
        account = accounts.get(auth[len("Bearer "):]) if auth.startswith("Bearer ") else None
        if not path.startswith("api/"):
            return self.answer(404, {"error": "not found"})
        if account is None:
            return self.answer(401, {"error": "unauthorized"})
        self.who = " user=%d" % account["id"]
        self.api(path[len("api/"):].split("/"), query, json.loads(self.body or "{}"), account)

    def api(self, parts, query, body, account):
        if parts == ["route-estimate"]:
            points = [PLACES.get(query.get(key, "").strip().lower()) for key in ("from", "to")]
            if None in points:
                return self.answer(404, {"error": "unknown place"})
            km = distance_km(*points) * ROAD_FACTOR
            return self.answer(200, {"distance_km": round(km, 1), "price": round(km * TARIFF.get(query.get("category"), 0.9))})
        if parts == ["push-token"] and self.command == "POST":
            push_tokens[account["id"]] = body["token"]
            return self.answer(200, {"ok": True})
        if parts == ["orders"] and self.command == "GET":
            mine = [dict(o, price=money(o["price"])) for o in reversed(orders) if o["user_id"] == account["id"]]
            return self.answer(200, {"orders": mine})
        if parts == ["orders"] and self.command == "POST":
            passengers = str(body.get("passengers", "")).strip()
            telegram = body.get("contact_method") == "telegram"
            order = dict(body, id=next(ids), user_id=account["id"], status="new",
                         passengers=max(1, int(passengers)) if passengers.isdigit() else 1,
                         price=float(body.get("price") or 0), referral_source=body.get("referral_code", ""),
                         contact_telegram=body.get("phone") if telegram else "", contact_phone="" if telegram else body.get("phone"))
            orders.append(order)
            return self.answer(200, {"id": order["id"]})
        order = next((o for o in orders if parts[1:2] == [str(o["id"])] and o["user_id"] == account["id"]), None)
        if parts[0::2] == ["orders", "messages"] and order:
            chat = messages.setdefault(order["id"], [])
            if self.command == "POST":
                chat.append({"id": next(ids), "sender": account["name"], "text": body["text"], "time": time.strftime("%H:%M")})
                return self.answer(200, {"id": chat[-1]["id"]})
            return self.answer(200, {"messages": chat})
        return self.answer(404, {"error": "not found"})

    do_GET = do_POST = handle_request


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
