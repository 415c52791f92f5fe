// flash.js against a stand-in of a later ESP chip's ROM loader in place of window.Android.
const test = require('node:test');
const assert = require('node:assert');
require('../../main/assets/flash.js');

/** The chip answers only after the reset into its bootloader, and only at the rate both sides use. */
function board(picked) {
  const flash = new Uint8Array(0x20000).fill(0xff), toApp = [];
  let frame = null, escaped = false, inBootloader = false, chipBaud = 115200, appBaud = 115200, begin, sent = 0;
  const reply = (op, value = 0) => {
    const p = Buffer.alloc(12);
    p.writeUInt8(1, 0); p.writeUInt8(op, 1); p.writeUInt16LE(4, 2); p.writeUInt32LE(value, 4);
    toApp.push(0xc0, ...p, 0xc0);
  };
  const handle = p => {
    if (!inBootloader || chipBaud !== appBaud) return;
    const op = p[1], word = i => p.readUInt32LE(8 + 4 * i);
    if (op === 0x0a) return reply(op, 0x9);
    if (op === 0x0f) return reply(op), chipBaud = word(0);
    if (op === 0x02) begin = { offset: word(3), words: (p.length - 8) / 4 };
    if (op === 0x03) {
      const block = p.subarray(24, 24 + word(0));
      assert.strictEqual(block.reduce((sum, b) => sum ^ b, 0xef), p.readUInt32LE(4));
      assert.strictEqual(begin.words, 5);
      flash.set(block, begin.offset + word(1) * 0x400);
    }
    reply(op);
    if (op === 0x08) reply(op);
  };
  const android = {
    write(b64) {
      sent++;
      for (const b of Buffer.from(b64, 'base64')) {
        if (b === 0xc0) { if (frame && frame.length) handle(Buffer.from(frame)); frame = []; }
        else if (escaped) { frame.push(b === 0xdc ? 0xc0 : 0xdb); escaped = false; }
        else if (b === 0xdb) escaped = true;
        else frame.push(b);
      }
    },
    readData: () => Buffer.from(toApp.splice(0)).toString('base64'),
    setSignals(rts, dtr) { if (rts === 0 && dtr === 1) inBootloader = true; },
    setBaudRate(rate) { appBaud = rate; return 'ok'; },
    embeddedManifest: () => '',
    pickedName: slot => picked[slot] ? `slot${slot}.bin` : '',
    readPickedBase64: slot => Buffer.from(picked[slot]).toString('base64'),
  };
  return { android, flash, sent: () => sent };
}

test('flashes each chosen image at its offset', async () => {
  const boot = Uint8Array.from({ length: 3000 }, (_, i) => i * 7), app = Uint8Array.from({ length: 1500 }, (_, i) => 255 - i);
  const chip = board({ 0: boot, 2: app });
  const said = [];
  assert.strictEqual(await EspFlash.flash(chip.android, [0x1000, 0x8000, 0x10000], text => said.push(text)), true, said.join('\n'));
  const expected = new Uint8Array(0x20000).fill(0xff);
  expected.set(boot, 0x1000);
  expected.set(app, 0x10000);
  assert.deepStrictEqual(chip.flash, expected);
});

test('with nothing chosen nothing is sent', async () => {
  const chip = board({}), said = [];
  assert.strictEqual(await EspFlash.flash(chip.android, [0x1000, 0x8000, 0x10000], text => said.push(text)), false);
  assert.strictEqual(chip.sent(), 0);
  assert.deepStrictEqual(said, ['Nothing to flash: choose a file first']);
});
