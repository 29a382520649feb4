#!/usr/bin/env python3
"""Writes res/values/public.xml (and ids.xml) so that aapt gives every resource defined in
src/main/res the id that the hand-written com/fenlera/R.java holds. Run after adding resources:
python3 .ci/pin_resources.py"""
import os, re, xml.etree.ElementTree as ET

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
RES = os.path.join(ROOT, 'src/main/res')
R_JAVA = os.path.join(ROOT, 'src/main/java/com/fenlera/R.java')
VALUE_TAGS = {'string': 'string', 'color': 'color', 'dimen': 'dimen', 'bool': 'bool', 'integer': 'integer',
              'string-array': 'array', 'integer-array': 'array', 'array': 'array', 'style': 'style',
              'attr': 'attr', 'drawable': 'drawable'}

ids = {}
kind = None
for line in open(R_JAVA, encoding='utf-8'):
    m = re.search(r'static final class (\w+)', line)
    if m:
        kind = m.group(1)
        continue
    m = re.search(r'static final int (\w+)\s*=\s*(0x[0-9a-fA-F]+)\s*;', line)
    if m and kind != 'styleable':
        ids[(kind, m.group(1))] = m.group(2)

defined = set()
for folder in sorted(os.listdir(RES)):
    kind = folder.split('-')[0]
    for name in sorted(os.listdir(os.path.join(RES, folder))):
        path = os.path.join(RES, folder, name)
        if kind != 'values':
            defined.add((kind, name.split('.')[0]))
            if name.endswith('.xml') and kind == 'layout':
                for m in re.finditer(r'@\+id/(\w+)', open(path, encoding='utf-8').read()):
                    defined.add(('id', m.group(1)))
            continue
        if name in ('public.xml', 'ids.xml'):
            continue
        for el in ET.parse(path).getroot():
            if el.tag in VALUE_TAGS:
                defined.add((VALUE_TAGS[el.tag], el.get('name').replace('.', '_')))
            elif el.tag == 'item' and el.get('type'):
                defined.add((el.get('type'), el.get('name')))
            elif el.tag == 'declare-styleable':
                for attr in el.iter('attr'):
                    if attr.get('format') or len(attr):
                        defined.add(('attr', attr.get('name')))

id_names = sorted(n for (k, n) in ids if k == 'id')
with open(os.path.join(RES, 'values/ids.xml'), 'w', encoding='utf-8') as out:
    out.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    for n in id_names:
        out.write('    <item type="id" name="%s"/>\n' % n)
    out.write('</resources>\n')
defined.update(('id', n) for n in id_names)

xml_names = {}
for folder in os.listdir(RES):
    if folder.startswith('values'):
        for name in os.listdir(os.path.join(RES, folder)):
            for m in re.finditer(r'<style name="([\w.]+)"', open(os.path.join(RES, folder, name), encoding='utf-8').read()):
                xml_names[('style', m.group(1).replace('.', '_'))] = m.group(1)

missing = sorted(d for d in defined if d not in ids)
if missing:
    print('not in R.java (left unpinned): %s' % ', '.join('%s/%s' % d for d in missing))
with open(os.path.join(RES, 'values/public.xml'), 'w', encoding='utf-8') as out:
    out.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    for key in sorted(d for d in defined if d in ids):
        out.write('    <public type="%s" name="%s" id="%s"/>\n' % (key[0], xml_names.get(key, key[1]), ids[key]))
    out.write('</resources>\n')
