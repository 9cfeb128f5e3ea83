#!/usr/bin/env python3
"""Stand-in for the Nowind API server, for tries and tests: the real server is outside this project.

Written from the app's callers (nowindApiListUrl, parseNowindApiListing, classifySource,
parseNowindApiHeader, DiskLibrary's download). Serves the .dsk/.zip/.rom files of FOLDER on
127.0.0.1:PORT:

  /?type=DSK|ROM[&msx=M]      one `name<TAB>size` line per image (names without extension,
                              sorted), or "No files found"; without type, DSK
  /?type=…[&msx=M]&download=N the N-th image of that listing: a header line `size:S,disks:D`,
                              then the image (a zip's disk image, or a disk set's disks one after
                              the other)

DSK lists .dsk files, the disk image inside .zip files, and disk sets: a subfolder of images is one
entry of several disks. ROM lists .rom files. A subfolder named like an MSX filter value (1, 2, 2+,
turbo-r) holds the images for that MSX only; without msx, every image is listed.

Usage: python3 stubs/nowind_api_server.py FOLDER PORT
"""
import os, sys, zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

MSX_FOLDERS = ('1', '2', '2+', 'turbo-r')


def disk_of_zip(path):
    with zipfile.ZipFile(path) as z:
        names = [n for n in z.namelist() if n.lower().endswith('.dsk')]
        return z.read(names[0]) if names else None


def images(folder, rom):
    """(name, [data of each disk]) for the images of one folder."""
    found = []
    for entry in sorted(os.listdir(folder)):
        path = os.path.join(folder, entry)
        base, ext = os.path.splitext(entry)
        ext = ext.lower()
        if os.path.isdir(path):
            if not rom and entry not in MSX_FOLDERS:
                disks = [open(os.path.join(path, d), 'rb').read() for d in sorted(os.listdir(path))
                         if d.lower().endswith('.dsk')]
                if disks:
                    found.append((entry, disks))
        elif rom and ext == '.rom':
            found.append((base, [open(path, 'rb').read()]))
        elif not rom and ext == '.dsk':
            found.append((base, [open(path, 'rb').read()]))
        elif not rom and ext == '.zip':
            disk = disk_of_zip(path)
            if disk is not None:
                found.append((base, [disk]))
    return found


def listing(root, rom, msx):
    folders = [msx] if msx else [''] + [m for m in MSX_FOLDERS]
    result = []
    for sub in folders:
        folder = os.path.join(root, sub)
        if os.path.isdir(folder):
            result += images(folder, rom)
    return sorted(result, key=lambda item: item[0].lower())


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        query = parse_qs(urlparse(self.path).query)
        rom = query.get('type', ['DSK'])[0].upper() == 'ROM'
        msx = query.get('msx', [None])[0]
        entries = listing(self.server.root, rom, msx)
        if 'download' in query:
            index = int(query['download'][0])
            if index >= len(entries):
                self.send_error(404)
                return
            disks = entries[index][1]
            body = b''.join(disks)
            body = ('size:%d,disks:%d\n' % (len(body), len(disks))).encode() + body
            kind = 'application/octet-stream'
        else:
            lines = ['%s\t%d' % (name, sum(len(d) for d in disks)) for name, disks in entries]
            body = ('\n'.join(lines) if lines else 'No files found').encode() + b'\n'
            kind = 'text/plain; charset=utf-8'
        self.send_response(200)
        self.send_header('Content-Type', kind)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, *args):
        pass


if __name__ == '__main__':
    server = ThreadingHTTPServer(('127.0.0.1', int(sys.argv[2])), Handler)
    server.root = sys.argv[1]
    print('Nowind API stand-in on http://127.0.0.1:%d/ serving %s' % (server.server_port, server.root), flush=True)
    server.serve_forever()
