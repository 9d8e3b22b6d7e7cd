#!/usr/bin/env python3
"""Stand-in for the civic-action web service that the app talks to (it cannot be had here).

Written from the app's calls. It serves, over https on this machine, the articles, the user's
actions, the preview fax, sign-in and sign-up, the delegation and the address check, and keeps
real state in memory: users, tokens, each user's remaining actions and RSVPs. The seed data is
seed.json beside this file. Start it with run.sh.
"""
import copy
import hashlib
import json
import os
import re
import secrets
import ssl
import sys
import threading
import time
import zlib
import struct
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit
from xml.sax.saxutils import escape

HERE = os.path.dirname(os.path.abspath(__file__))
SEED = json.load(open(os.path.join(HERE, "seed.json")))
SUMMARY = ("id", "type", "title", "priority", "icon", "date", "when", "where", "rsvp")
REP_SUMMARY = ("id", "name", "title", "party", "icon", "grade")

lock = threading.Lock()
users = {}    # email -> user
tokens = {}   # token -> email


def md5(text):
    return hashlib.md5(text.encode("utf-8")).hexdigest()


def seed_actions(sent_id):
    """The user's own copy of the seed actions; the fax signed up with counts as sent."""
    now = int(time.time())
    campaigns = []
    for campaign in SEED["campaigns"]:
        actions = []
        for action in campaign["actions"]:
            if action["action_id"] == sent_id or action["id"] == sent_id:
                continue
            action = copy.deepcopy(action)
            if "in_days" in action:
                action["when"] = now + action.pop("in_days") * 86400
            actions.append(action)
        campaigns.append(actions)
    return campaigns


def find_action(user, action_id):
    for actions in user["campaigns"]:
        for action in actions:
            if action["id"] == action_id:
                return actions, action
    return None, None


def png(seed):
    """A small solid PNG whose colour follows the path, so that different icons differ."""
    r, g, b = hashlib.md5(seed.encode()).digest()[:3]
    raw = b"".join(b"\0" + bytes([r, g, b]) * 16 for _ in range(16))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 16, 16, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def verify_address(search):
    """Looks the zip of 'address|city|state|||zip' up in the seed's directory."""
    parts = search.split("|")
    address, zip5 = parts[0].lower(), parts[-1].strip()[:5]
    entries = SEED["zips"].get(zip5, [])
    if not entries:
        return "None", None, []
    if len(entries) == 1:
        entry = entries[0]
        if any(street in address for street in entry["streets"]):
            return "Verified", entry, []
        return "StreetPartial", None, entries
    return "Multiple", None, entries


def address_xml(tag, entry):
    if entry is None:
        return "<%s><linetwo/><city/><state/></%s>" % (tag, tag)
    return "<%s><linetwo>%s</linetwo><city>%s</city><state>%s</state></%s>" % (
        tag, escape(entry["plus4"]), escape(entry["city"]), escape(entry["state"]), tag)


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def send(self, status, body, kind="application/json"):
        if not isinstance(body, bytes):
            body = (json.dumps(body) if kind == "application/json" else body).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def parse(self):
        url = urlsplit(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        length = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(length).decode("utf-8") if length else ""
        form = {k: v[0] for k, v in parse_qs(body, keep_blank_values=True).items()}
        return url.path, query, form

    def user(self, query):
        """The user whose token came as t (or token); None answers 401."""
        email = tokens.get(query.get("t") or query.get("token") or "")
        if email is None:
            self.send(401, {"message": "A valid token is required."})
        return users.get(email)

    def do_GET(self):
        path, query, _ = self.parse()
        with lock:
            self.get(path, query)

    def do_POST(self):
        path, query, form = self.parse()
        with lock:
            if path == "/sendfax/":
                return self.sign_up(form)
            if path == "/services/phpbp/prowebproxy.php3":
                return self.address(form)
            self.send(404, {"message": "Not found"})

    def do_PUT(self):
        path, query, form = self.parse()
        with lock:
            self.change(path, query, form, delete=False)

    def do_DELETE(self):
        path, query, form = self.parse()
        with lock:
            self.change(path, query, form, delete=True)

    def get(self, path, query):
        if path == "/restful_apps/articles/":
            nodes = [{k: v for k, v in a.items() if k != "body"} for a in SEED["articles"]]
            return self.send(200, {"nodes": nodes})
        m = re.fullmatch(r"/restful_apps/articles/(\w+)/?", path)
        if m:
            nodes = [a for a in SEED["articles"] if a["id"] == m.group(1)]
            return self.send(200 if nodes else 404, {"nodes": nodes})
        if path == "/restful_apps/actions/faxes/first/":
            _, fax = find_action({"campaigns": seed_actions(None)}, SEED["preview_fax"])
            return self.send(200, {k: fax[k] for k in ("id", "title", "sendto", "bodies", "talking_points")})
        if path == "/restful_apps/token/":
            user = users.get(query.get("e", ""))
            if user is None or user["password"] != query.get("p"):
                return self.send(401, {"message": "Invalid email or password."})
            return self.send(200, self.public(user))
        if path == "/restful_apps/actions/":
            user = self.user(query)
            if user:
                campaigns = [{"actions": [{k: a.get(k) for k in SUMMARY if k in a} for a in actions]}
                             for actions in user["campaigns"]]
                self.send(200, {"campaigns": campaigns})
            return
        m = re.fullmatch(r"/restful_apps/actions/(\w+)/", path)
        if m:
            user = self.user(query)
            if user:
                _, action = find_action(user, m.group(1))
                self.send(200 if action else 404, action or {"message": "No such action."})
            return
        if path == "/restful_apps/delegation/":
            user = self.user(query)
            if user:
                delegation = SEED["delegations"].get(user["state"], {})
                self.send(200, {level: [{k: r[k] for k in REP_SUMMARY if k in r} for r in delegation.get(level, [])]
                                for level in ("FEDERAL", "STATE")})
            return
        m = re.fullmatch(r"/restful_apps/delegation/(\w+)/", path)
        if m:
            if self.user(query):
                reps = [r for d in SEED["delegations"].values() for level in d.values() for r in level
                        if r["id"] == m.group(1)]
                self.send(200 if reps else 404, reps[0] if reps else {"message": "No such representative."})
            return
        if re.search(r"\.(png|jpe?g|gif)$", path):
            return self.send(200, png(path), "image/png")
        self.send(404, {"message": "Not found"})

    def change(self, path, query, form, delete):
        m = re.fullmatch(r"/restful_apps/actions/(\w+)/", path)
        if not m:
            return self.send(404, {"message": "Not found"})
        user = self.user(query)
        if not user:
            return
        actions, action = find_action(user, m.group(1))
        if action is None:
            return self.send(404, {"message": "No such action."})
        rsvp = form.get("rsvp")
        if not delete and rsvp in ("yes", "maybe", "no"):
            action["rsvp"] = rsvp
        else:
            actions.remove(action)
        self.send(200, {"success": True, "id": action["id"]})

    def sign_up(self, form):
        missing = [f for f in ("email", "firstname", "lastname", "address1", "zip") if not form.get(f)]
        if missing:
            return self.send(200, {"success": False, "message": "Please fill out: " + ", ".join(missing)})
        email = form["email"]
        if email in users:
            return self.send(200, {"success": False, "message": "The email %s is already registered." % email})
        password = secrets.token_hex(4)
        token = secrets.token_hex(16)
        users[email] = {"uid": str(len(users) + 1), "email": email, "first_name": form["firstname"],
                        "last_name": form["lastname"], "state": form.get("state", ""), "zip": form["zip"],
                        "password": md5(password), "token": token,
                        "campaigns": seed_actions(form.get("action_id"))}
        tokens[token] = email
        self.send(200, {"success": True, "token": token, "password": password})

    def address(self, form):
        level, entry, picks = verify_address(form.get("searchstring", ""))
        items = "".join("<picklistitem><fulladdress>False</fulladdress><score>%d</score>"
                        "<unresolvablerange>False</unresolvablerange>%s</picklistitem>"
                        % (90 - i, address_xml("monikeraddress", e)) for i, e in enumerate(picks))
        xml = "<proweb><verifylevel>%s</verifylevel>%s<picklist>%s</picklist></proweb>" % (
            level, address_xml("address", entry), items)
        self.send(200, xml, "text/xml")

    @staticmethod
    def public(user):
        return {k: user[k] for k in ("uid", "email", "first_name", "last_name", "state", "token")}


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 443
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(os.path.join(HERE, "tls", "cert.pem"), os.path.join(HERE, "tls", "key.pem"))
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print("stub server on https://127.0.0.1:%d" % port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
