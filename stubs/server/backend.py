#!/usr/bin/env python3
"""Stand-in for the program's back-end server, for development and tests only (Python 3 standard library).

It stands in for three outside services, on localhost only:
  * the REST API the client calls at the `api.url` setting (here http://localhost:PORT/api/v1),
    only the endpoints com.oe.common.services.RestClient callers send;
  * the OAuth providers' authorize pages (GET /oauth/google/authorize, /oauth/github/authorize),
    which issue a one-time code that POST /login accepts;
  * the Honeybadger error tracker (POST <honeybadger.url>/v1/notices), whose notices it logs.

LICENCE: this stand-in holds no licences and makes or accepts no licence key. POST /license/check
always answers {"status": "INCORRECT"}, POST /login/unauthenticated always answers 401. The sessions
it hands out never carry an active licence ("license_inactive"), so the client never stores local
licence info from them.

Behind the licence: the endpoints that need a licence token (/user/state, /login, /password/*) accept
only the token given with --test-token TOKEN (or env BACKEND_TEST_TOKEN), which a test passes and sets
as the client's bearer token. Without it they answer 401. The endpoints that need a user token take the
token /login issued.

Start:  python3 stubs/server/backend.py --port 8089 [--test-token T] [--latest-version 1.2.3]
Data:   users.json (accounts, roles) and properties.json (company properties) beside this file.
        Everything else (certification, prefs, reset tokens, employees, assessments) lives in memory.
"""
import argparse
import html
import json
import logging
import os
import secrets
import sys
import threading
import uuid
import xml.etree.ElementTree as ET
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlencode, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
API = "/api/v1/"
PROVIDERS = {"google": ("google_oauth2", "Google"), "github": ("github", "GitHub")}  # path: (login name, AuthService)
log = logging.getLogger("backend")


class HttpError(Exception):
    def __init__(self, status, text):
        super().__init__(text)
        self.status = status


class Store:
    def __init__(self, args):
        with open(args.users, encoding="utf-8") as f:
            data = json.load(f)
        self.roles = data.get("roles", {})
        self.users = {u["email"].lower(): dict(u) for u in data["users"]}
        with open(args.properties, encoding="utf-8") as f:
            self.properties = json.load(f)
        self.test_token = args.test_token or os.environ.get("BACKEND_TEST_TOKEN")
        self.latest = {"version": args.latest_version, "url": args.download_url} if args.latest_version else None
        self.user_tokens = {}      # token -> email
        self.reset_tokens = {}     # email -> token
        self.oauth_codes = {}      # code -> (provider path, email, redirect_uri)
        self.employees = {}        # clientId -> employee XML
        self.assessments = {}      # uuid -> {id, uuid, name, submitted, employee, xml}
        self.next_id = 1
        self.lock = threading.Lock()

    def new_id(self):
        self.next_id += 1
        return self.next_id - 1

    def session(self, user):
        token = secrets.token_urlsafe(24)
        self.user_tokens[token] = user["email"].lower()
        s = {"token": token,
             "user": {"id": user["id"], "email": user["email"], "firstName": user.get("firstName", ""),
                      "lastName": user.get("lastName", ""),
                      "person": {"id": user["personId"]} if user.get("personId") is not None else None},
             "role": self.roles.get(user.get("role"), {"privileges": []}),
             "license": {"status": "license_inactive", "expiresAt": 0}}
        for key in ("certification", "prefs"):
            if key in user:
                s[key] = user[key]
        return s


class Handler(BaseHTTPRequestHandler):
    store = None  # set in main

    def log_message(self, fmt, *args):
        log.info("%s %s", self.address_string(), fmt % args)

    def do_GET(self):
        self.dispatch("GET")

    def do_POST(self):
        self.dispatch("POST")

    def do_PUT(self):
        self.dispatch("PUT")

    def do_DELETE(self):
        self.dispatch("DELETE")

    def dispatch(self, method):
        url = urlsplit(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        try:
            length = int(self.headers.get("Content-Length") or 0)
            raw = self.rfile.read(length) if length else b""
            body = json.loads(raw) if raw.strip() else {}
            with self.store.lock:
                if url.path.startswith(API):
                    status, answer = self.api(method, url.path[len(API):].strip("/").split("/"), body, query)
                elif method == "GET" and url.path.startswith("/oauth/") and url.path.endswith("/authorize"):
                    return self.authorize(url.path.split("/")[2], query)
                elif method == "POST" and url.path.endswith("/v1/notices"):
                    err = body.get("error") or {}
                    log.warning("ERROR NOTICE %s: %s | %s", err.get("class"), err.get("message"), json.dumps(body)[:2000])
                    status, answer = 201, {"id": str(uuid.uuid4())}
                else:
                    raise HttpError(404, "No such address: %s %s" % (method, url.path))
        except HttpError as e:
            status, answer = e.status, {"error": str(e)}
        except (ValueError, KeyError, TypeError, ET.ParseError) as e:
            status, answer = 400, {"error": "Bad request: %s" % e}
        self.reply(status, json.dumps(answer).encode("utf-8"), "application/json")

    def reply(self, status, data, ctype, headers=()):
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        for k, v in headers:
            self.send_header(k, v)
        self.end_headers()
        self.wfile.write(data)

    def bearer(self):
        auth = self.headers.get("Authorization", "")
        return auth[7:].strip() if auth.startswith("Bearer ") else None

    def need_licence(self):
        if not self.store.test_token or not secrets.compare_digest(self.bearer() or "", self.store.test_token):
            raise HttpError(401, "No licence session")

    def need_user(self):
        email = self.store.user_tokens.get(self.bearer() or "")
        if email is None:
            raise HttpError(401, "Not logged in")
        return self.store.users[email]

    def user_of(self, email):
        user = self.store.users.get((email or "").lower())
        if user is None:
            raise HttpError(404, "No user with this email")
        return user

    def api(self, method, p, body, query):
        st = self.store
        route = (method, "/".join(p))
        if route == ("POST", "license/check"):
            log.info("Licence check refused (key %r, product %r)", body.get("key"), body.get("product"))
            return 200, {"status": "INCORRECT"}
        if route == ("POST", "login/unauthenticated"):
            log.info("Licence-level login refused for %r", body.get("email"))
            raise HttpError(401, "Licence login refused")
        if route == ("GET", "version/latest"):
            if st.latest is None:
                raise HttpError(404, "No latest version set (--latest-version)")
            return 200, st.latest
        if route[1] in ("user/state", "login", "password/reset", "password/set"):
            self.need_licence()
            return self.licence_api(route, body)
        user = self.need_user()
        if route == ("GET", "properties"):
            return 200, st.properties
        if method == "PUT" and route[1] in ("user/certification", "user/prefs"):
            user[p[1]] = body
            return 200, {}
        if method == "PUT" and len(p) == 2 and p[0] == "employees":
            root = ET.fromstring(body["xml"])
            el = root.find("id")
            if el is None:
                el = ET.Element("id")
                root.insert(0, el)
            if not (el.text or "0").strip() or int(el.text or 0) == 0:
                el.text = str(st.new_id())
            st.employees[p[1]] = ET.tostring(root, encoding="unicode")
            return 200, {"xml": st.employees[p[1]]}
        if method == "GET" and len(p) in (3, 4) and p[0] == "employees" and p[2] == "assessments":
            mine = [a for a in st.assessments.values() if a["employee"] == p[1]]
            if len(p) == 3:
                return 200, {"assessments": [{k: a[k] for k in ("id", "uuid", "name", "submitted")} for a in mine]}
            for a in mine:
                if str(a["id"]) == p[3]:
                    return 200, {k: a[k] for k in ("id", "submitted", "xml")}
            raise HttpError(404, "No such assessment")
        if method == "PUT" and len(p) == 2 and p[0] == "assessments":
            root = ET.fromstring(body["xml"])
            old = st.assessments.get(p[1])
            st.assessments[p[1]] = {"id": old["id"] if old else st.new_id(), "uuid": p[1],
                                    "name": root.findtext("doc/name") or "", "submitted": bool(body.get("submitted")),
                                    "employee": body["employee"], "xml": body["xml"]}
            return 200, {"id": st.assessments[p[1]]["id"]}
        if method == "DELETE" and len(p) == 2 and p[0] == "assessments":
            for key, a in list(st.assessments.items()):
                if str(a["id"]) == p[1]:
                    del st.assessments[key]
                    return 200, {}
            raise HttpError(404, "No such assessment")
        raise HttpError(404, "No such endpoint: %s %s" % route)

    def licence_api(self, route, body):
        st = self.store
        if route == ("POST", "user/state"):
            user = st.users.get((body.get("email") or "").lower())
            return 200, {"state": "NoUser"} if user is None else {"state": user["state"], "authService": user["authService"]}
        if route == ("POST", "login"):
            if "provider" in body:
                code = st.oauth_codes.pop(body.get("code"), None)
                names = {v[0]: k for k, v in PROVIDERS.items()}
                if code is None or code[0] != names.get(body["provider"]) or code[2] != body.get("redirectUri"):
                    raise HttpError(401, "Invalid sign-in code")
                user = st.users[code[1]]
            else:
                user = st.users.get((body.get("email") or "").lower())
                if user is None or user.get("password") is None or user["authService"] != "OE" \
                        or not secrets.compare_digest(user["password"], body.get("password") or ""):
                    raise HttpError(401, "Wrong email or password")
            if user["state"] != "UserExists":
                raise HttpError(403, "Account state: %s" % user["state"])
            return 200, st.session(user)
        if route == ("POST", "password/reset"):
            user = self.user_of(body.get("email"))
            token = secrets.token_hex(4)
            st.reset_tokens[user["email"].lower()] = token
            user["state"] = "PasswordReset"
            log.warning("PASSWORD RESET TOKEN for %s: %s", user["email"], token)
            return 200, {}
        if route == ("POST", "password/set"):
            user = self.user_of(body.get("email"))
            token = st.reset_tokens.get(user["email"].lower())
            if token is None or not secrets.compare_digest(token, body.get("token") or "") or not body.get("password"):
                raise HttpError(400, "Invalid or expired reset token")
            del st.reset_tokens[user["email"].lower()]
            user["password"], user["state"] = body["password"], "UserExists"
            return 200, {}
        raise HttpError(405, "Method not allowed")

    def authorize(self, provider, q):
        """Provider authorize page: without login_hint a form asking for the account email; with it a
        one-time code for that account and a redirect to redirect_uri (localhost only) with code and state."""
        redirect = q.get("redirect_uri", "")
        if provider not in PROVIDERS or not redirect.startswith("http://localhost:"):
            raise HttpError(400, "Unknown provider or redirect_uri not on http://localhost")
        email = q.get("login_hint")
        if not email:
            hidden = "".join('<input type="hidden" name="%s" value="%s">' % (html.escape(k), html.escape(v))
                             for k, v in q.items())
            page = ("<html><body><h3>Stand-in %s sign-in</h3><form method=\"get\">%s"
                    "Email: <input name=\"login_hint\"> <button>Sign in</button></form></body></html>"
                    % (provider, hidden))
            return self.reply(200, page.encode("utf-8"), "text/html; charset=UTF-8")
        user = self.store.users.get(email.lower())
        params = {"state": q.get("state", "")}
        if user is None or user["authService"] != PROVIDERS[provider][1]:
            params["error"] = "access_denied"
        else:
            params["code"] = secrets.token_urlsafe(16)
            self.store.oauth_codes[params["code"]] = (provider, email.lower(), redirect)
            log.info("OAuth code for %s via %s (client_id %r)", email, provider, q.get("client_id"))
        sep = "&" if "?" in redirect else "?"
        self.reply(302, b"", "text/plain", [("Location", redirect + sep + urlencode(params))])


def main():
    ap = argparse.ArgumentParser(description="Stand-in for the back-end server (see file header).")
    ap.add_argument("--port", type=int, default=8089)
    ap.add_argument("--users", default=os.path.join(HERE, "users.json"))
    ap.add_argument("--properties", default=os.path.join(HERE, "properties.json"))
    ap.add_argument("--test-token", help="licence-level bearer token for tests (else env BACKEND_TEST_TOKEN)")
    ap.add_argument("--latest-version", help="version answered by GET /version/latest")
    ap.add_argument("--download-url", default="http://localhost/download", help="url answered with it")
    args = ap.parse_args()
    logging.basicConfig(level=logging.INFO, format="%(asctime)s %(levelname)s %(message)s",
                        stream=sys.stdout, force=True)
    Handler.store = Store(args)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    log.info("Back-end stand-in on http://localhost:%d%s (test token %s)", args.port, API.rstrip("/"),
             "set" if Handler.store.test_token else "not set")
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
