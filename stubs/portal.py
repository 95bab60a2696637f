#!/usr/bin/env python3
"""A small working replacement of the school portal, which can't be had here (Python 3, standard library only).

Serves on 127.0.0.1 at the port given as its argument: POST /api/parent_login checks the posted reg_id,
school_id and password against the accounts of portal.json; every GET serves the files under files/.
"""
import json
import os
import sys
from http.server import SimpleHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))


def login(request):
    with open(os.path.join(HERE, 'portal.json')) as f:
        accounts = json.load(f)['accounts']
    for account in accounts:
        if (account['reg_id'], account['school_id'], account['password']) == (
                request.get('reg_id'), request.get('school_id'), request.get('password')):
            if not account['active']:
                return {'resp': 'failed', 'message': 'inactive', 'contact': account['contact']}
            return {'resp': 'success', 'student_details': account['students']}
    return {'resp': 'failed', 'message': 'Invalid registration id or password'}


class Portal(SimpleHTTPRequestHandler):
    def __init__(self, *args, **kwargs):
        super().__init__(*args, directory=os.path.join(HERE, 'files'), **kwargs)

    def do_POST(self):
        if self.path != '/api/parent_login':
            self.send_error(404)
            return
        request = json.loads(self.rfile.read(int(self.headers.get('Content-Length', 0))) or b'{}')
        body = json.dumps(login(request)).encode()
        self.send_response(200)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == '__main__':
    ThreadingHTTPServer(('127.0.0.1', int(sys.argv[1])), Portal).serve_forever()
