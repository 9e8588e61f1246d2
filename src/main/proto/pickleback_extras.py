#!/usr/bin/env python3
"""Adds to protoc's Pickleback.java the members protoc does not write, driven by pickleback.proto:

  every message:          public static X parseFromJSON(JSONObject)
  request messages:       public JSONObject toJSON()               (inputs of `service Server`)
  [(keyed) = "..."]:      getXKeys / getXValue / containsXKey / getXAsMap, as listed
  outer class:            Server  (one method per rpc, from http_path/http_method/can_refresh_session)
                          Channel (socket.io registry, from the messages' channel_event option)

Usage, after protoc: python3 src/main/proto/pickleback_extras.py <java_out_dir>
The runtime these members call is src/main/java/com/solveria/typhoid/PicklebackJson.java.
"""
import os
import re
import sys

PROTO = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'pickleback.proto')
JAVA = 'com/solveria/typhoid/Pickleback.java'

TOKEN = re.compile(r'''
    (?P<block>message|service|enum|extend)\s+(?P<name>[\w.]+)\s*\{
  | (?P<field>optional|repeated)\s+[\w.]+\s+(?P<fname>\w+)\s*=\s*\d+\s*(?P<fopts>\[[^\]]*\])?\s*;
  | option\s+\((?P<opt>\w+)\)\s*=\s*(?P<val>[^;]+);
  | rpc\s+(?P<rpc>\w+)\s*\(\s*(?P<req>\w+)\s*\)\s*returns\s*\(\s*(?P<resp>\w+)\s*\)\s*(?P<rpcbody>[{;])
  | (?P<open>\{) | (?P<close>\})
''', re.X)


def camel(name):
    return ''.join(p[:1].upper() + p[1:] for p in name.split('_'))


def parse(text):
    """Messages (dotted names), keyed fields, channel events and rpcs of the .proto."""
    messages, keyed, events, rpcs = [], [], [], []
    stack = []  # (kind, name) per open brace
    for m in TOKEN.finditer(re.sub(r'//[^\n]*', '', text)):
        top = stack[-1] if stack else (None, None)
        if m.group('block'):
            name = m.group('name')
            if m.group('block') == 'message':
                outer = [n for k, n in stack if k == 'message']
                messages.append('.'.join(outer + [name]))
                name = messages[-1]
            stack.append((m.group('block'), name))
        elif m.group('field') and top[0] == 'message':
            opts = re.search(r'\(keyed\)\s*=\s*"([^"]*)"', m.group('fopts') or '')
            if opts:
                keyed.append((top[1], camel(m.group('fname')), opts.group(1).split()))
        elif m.group('opt'):
            val = m.group('val').strip().strip('"')
            if top[0] == 'message' and m.group('opt') == 'channel_event':
                events.append((top[1], val))
            elif top[0] == 'rpc':
                rpcs[-1][3][m.group('opt')] = val
        elif m.group('rpc'):
            rpcs.append((m.group('rpc'), m.group('req'), m.group('resp'), {}))
            if m.group('rpcbody') == '{':
                stack.append(('rpc', m.group('rpc')))
        elif m.group('open'):
            stack.append((None, None))
        elif m.group('close'):
            stack.pop()
    return messages, keyed, events, rpcs


KEYED = {
    'Keys': 'public java.util.List<String> get{f}Keys() {{ return PicklebackJson.keys(get{f}List()); }}',
    'Value': 'public String get{f}Value(String key) {{ return PicklebackJson.asMap(get{f}List()).get(key); }}',
    'Contains': 'public boolean contains{f}Key(String key) {{ return PicklebackJson.keys(get{f}List()).contains(key); }}',
    'AsMap': 'public java.util.Map<String, String> get{f}AsMap() {{ return PicklebackJson.asMap(get{f}List()); }}',
}


def class_members(messages, keyed, rpcs):
    requests = {req for _, req, _, _ in rpcs}
    members = {}
    for msg in messages:
        cls = msg.split('.')[-1]
        lines = ['public static %s parseFromJSON(org.json.JSONObject json) throws org.json.JSONException '
                 '{ return PicklebackJson.merge(json, newBuilder()).build(); }' % cls]
        if msg in requests:
            lines.append('public org.json.JSONObject toJSON() { return PicklebackJson.toJSON(this); }')
        lines += [KEYED[w].format(f=f) for m, f, words in keyed if m == msg for w in words]
        members['class_scope:pickleback.' + msg] = lines
    return members


def server(rpcs):
    out = ['public static abstract class Server {',
           '  public abstract <T> void doCall(String path, int httpMethod, org.json.JSONObject json, '
           'boolean canRefreshSession, Class<T> responseType, Rpc.Callback<T> cb);']
    for name, req, resp, opts in rpcs:
        path = re.sub(r'\{(\w+)\}', r'" + \1 + "', '"%s"' % opts['http_path']).replace(' + ""', '')
        room = ''.join('String %s, ' % p for p in re.findall(r'\{(\w+)\}', opts['http_path']))
        out.append('  public void %s(%s%s req, Rpc.Callback<%s> cb) {' % (name, room, req, resp))
        out.append('    doCall(%s, Rpc.HTTP_%s, req.toJSON(), %s, %s.class, PicklebackJson.orNoop(cb));' % (
            path, opts['http_method'], opts.get('can_refresh_session', 'true'), resp))
        out.append('  }')
    return out + ['}']


def channel(events):
    out = ['public static final class Channel {',
           '  public static void unregister(Object owner) { PicklebackJson.unregister(owner); }']
    cases = []
    for msg, kinds in events:
        in_room = 'in_room' in kinds.split()
        out.append('  public interface %sListener { void on%s(%s m); }' % (msg, msg, msg))
        if 'any' in kinds.split():
            out.append('  public static void registerFor%s(Object owner, %sListener l) '
                       '{ PicklebackJson.register("%s", null, owner, l); }' % (msg, msg, msg))
        if in_room:
            out.append('  public static void registerFor%sInRoom(String roomId, Object owner, %sListener l) '
                       '{ PicklebackJson.register("%s", roomId, owner, l); }' % (msg, msg, msg))
        cases.append('      case "%s": { %s m = %s.parseFromJSON(obj); for (Object l : PicklebackJson.listeners(name, %s)) '
                     '((%sListener) l).on%s(m); return true; }' % (
                         msg, msg, msg, in_room and 'm.getRoomId()' or 'null', msg, msg))
    out += ['  /** Parses the event named name and hands it to its listeners; false if no event has that name. */',
            '  public static boolean handleMessage(String name, org.json.JSONObject obj) throws org.json.JSONException {',
            '    switch (name) {'] + cases + ['      default: return false;', '    }', '  }', '}']
    return out


def main(java_out):
    messages, keyed, events, rpcs = parse(open(PROTO).read())
    members = class_members(messages, keyed, rpcs)
    members['outer_class_scope'] = server(rpcs) + channel(events)
    path = os.path.join(java_out, JAVA)
    java = open(path).read()
    for point, lines in members.items():
        mark = '// @@protoc_insertion_point(%s)\n' % point
        at = java.index(mark)
        indent = java[java.rindex('\n', 0, at) + 1:at]
        java = java[:at] + ''.join(line + '\n' + indent for line in lines) + java[at:]
    open(path, 'w').write(java)


if __name__ == '__main__':
    main(sys.argv[1])
