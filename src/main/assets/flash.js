// Flashes ESP chips through their ROM serial bootloader, over the app's bridge (window.Android).
(function () {
  'use strict';
  const ESP8266 = 0xfff0c101, ESP32 = 0x00f01d83, BLOCK = 0x400, FAST_BAUD = 460800;
  const SYNC = 0x08, READ_REG = 0x0a, SPI_ATTACH = 0x0d, CHANGE_BAUDRATE = 0x0f, FLASH_BEGIN = 0x02, FLASH_DATA = 0x03;
  const sleep = ms => new Promise(resolve => setTimeout(resolve, ms));
  const fromBase64 = text => Uint8Array.from(atob(text || ''), c => c.charCodeAt(0));

  function toBase64(bytes) {
    let text = '';
    for (let i = 0; i < bytes.length; i += 0x8000) text += String.fromCharCode.apply(null, bytes.subarray(i, i + 0x8000));
    return btoa(text);
  }

  function words(...values) {
    const view = new DataView(new ArrayBuffer(values.length * 4));
    values.forEach((v, i) => view.setUint32(i * 4, v, true));
    return new Uint8Array(view.buffer);
  }

  /** Commands and responses of the ROM loader, SLIP-framed. */
  class RomLoader {
    constructor(android) {
      this.android = android;
      this.frames = [];
      this.frame = null;
      this.escaped = false;
    }

    send(op, data, checksum) {
      const packet = new Uint8Array(8 + data.length), view = new DataView(packet.buffer);
      view.setUint8(1, op);
      view.setUint16(2, data.length, true);
      view.setUint32(4, checksum, true);
      packet.set(data, 8);
      const out = [0xc0];
      for (const b of packet) out.push(...(b === 0xc0 ? [0xdb, 0xdc] : b === 0xdb ? [0xdb, 0xdd] : [b]));
      out.push(0xc0);
      this.android.write(toBase64(Uint8Array.from(out)));
    }

    receive() {
      for (const b of fromBase64(this.android.readData())) {
        if (b === 0xc0) {
          if (this.frame && this.frame.length) this.frames.push(Uint8Array.from(this.frame));
          this.frame = [];
        } else if (!this.frame) {
          continue; // bytes outside a frame: the chip's boot messages
        } else if (this.escaped) {
          this.frame.push(b === 0xdc ? 0xc0 : 0xdb);
          this.escaped = false;
        } else if (b === 0xdb) {
          this.escaped = true;
        } else {
          this.frame.push(b);
        }
      }
    }

    /** Sends a command and resolves to the value of its response; throws on no answer or a failure status. */
    async command(op, data, checksum = 0, timeout = 3000) {
      this.send(op, data, checksum);
      const name = 'command 0x' + op.toString(16);
      for (const end = Date.now() + timeout; ;) {
        this.receive();
        const f = this.frames.shift();
        if (f && f[0] === 1 && f[1] === op && f.length >= 10) {
          if (f[8] !== 0) throw new Error(`${name} failed with error 0x${f[9].toString(16)}`);
          return new DataView(f.buffer).getUint32(4, true);
        }
        if (f) continue;
        if (Date.now() > end) throw new Error('no answer to ' + name);
        await sleep(10);
      }
    }

    async sync() {
      const data = Uint8Array.from([0x07, 0x07, 0x12, 0x20, ...new Array(32).fill(0x55)]);
      for (let attempt = 0; attempt < 10; attempt++) {
        try {
          await this.command(SYNC, data, 0, 100);
        } catch (e) {
          continue;
        }
        await sleep(100); // the chip answers SYNC several times
        this.receive();
        this.frames = [];
        return;
      }
      throw new Error('no answer from the chip: is it a board with auto-reset, or in its bootloader?');
    }
  }

  async function flashImages(android, images, report) {
    const rom = new RomLoader(android);
    android.setBaudRate(115200); // the ROM starts at 115200
    report('Resetting the chip into its bootloader');
    android.setSignals(1, 0);
    await sleep(100);
    android.setSignals(0, 1);
    await sleep(50);
    android.setSignals(-1, 0);
    await rom.sync();
    const chip = await rom.command(READ_REG, words(0x40001000));
    if (chip !== ESP8266) {
      await rom.command(SPI_ATTACH, words(0, 0));
      await rom.command(CHANGE_BAUDRATE, words(FAST_BAUD, 0));
      android.setBaudRate(FAST_BAUD);
      await sleep(50);
    }
    for (const image of images) {
      const size = image.data.length, blocks = Math.ceil(size / BLOCK);
      const begin = [size, blocks, BLOCK, image.offset];
      if (chip !== ESP8266 && chip !== ESP32) begin.push(0); // not encrypted
      report(`${image.name}: erasing`);
      await rom.command(FLASH_BEGIN, words(...begin), 0, 3000 + 30000 * size / 0x100000);
      for (let seq = 0; seq < blocks; seq++) {
        const block = new Uint8Array(BLOCK).fill(0xff);
        block.set(image.data.subarray(seq * BLOCK, (seq + 1) * BLOCK));
        const data = new Uint8Array(16 + BLOCK);
        data.set(words(BLOCK, seq, 0, 0));
        data.set(block, 16);
        await rom.command(FLASH_DATA, data, block.reduce((sum, b) => sum ^ b, 0xef));
        report(`${image.name} at 0x${image.offset.toString(16)}: ${Math.floor((seq + 1) * 100 / blocks)}%`);
      }
    }
    android.setSignals(1, -1); // restart into the new firmware
    await sleep(100);
    android.setSignals(0, -1);
  }

  /** The bundled firmware's parts when the app has them, else the chosen slots at their offsets. */
  function chosenImages(android, offsets) {
    const manifest = android.embeddedManifest();
    const parts = manifest
      ? JSON.parse(manifest).parts.map(p => ({ name: p.path, offset: parseInt(p.offset), read: () => android.readAssetBase64(p.path) }))
      : [0, 1, 2].map(slot => ({ name: android.pickedName(slot), offset: offsets[slot], read: () => android.readPickedBase64(slot) }))
        .filter(p => p.name);
    return parts.map(p => ({ name: p.name, offset: p.offset, data: fromBase64(p.read()) }));
  }

  /** Flashes what is chosen, telling its progress to report(text); resolves to whether it succeeded. */
  async function flash(android, offsets, report) {
    const images = chosenImages(android, offsets);
    if (!images.length) {
      report('Nothing to flash: choose a file first');
      return false;
    }
    try {
      await flashImages(android, images, report);
      report('Done: the chip restarts into its new firmware');
      return true;
    } catch (e) {
      report('Failed: ' + e.message);
      return false;
    }
  }

  globalThis.EspFlash = { flash };
})();
