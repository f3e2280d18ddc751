/*
 * Rebuilds an ECG log that arrives as 20-byte packets into one EcgRecord, and keeps a timed
 * request loop running toward the device. dispatch passes each packet to the shared static parser.
 * Its decode parses and buffers the packet and runs a CRC-16 check when sub index 0xe3 of group
 * 0x40 arrives, and another when the end packet of group 0x41 arrives; on success it assembles
 * header fields, ECG values and motion samples into the record handed to the listener. After each
 * check decode calls sendRequest, which sends command 2001 (operate 1 for TAG_RETRY, else 0) and
 * posts a 3-second message to the parser's handler. If no later sendRequest replaces that message,
 * handleMessage sends the command again, first in a bounded run with TAG_RETRY and then open-ended
 * with TAG_DONE.
 */
package app.ecg.decode;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import app.core.sdk.CommandCallback;
import app.thread.LooperPool;

import com.brirotro.sdk.CommandRequest;
import com.brirotro.sdk.DataReceiveListener;
import com.brirotro.sdk.VitalClient;
import com.brirotro.sdk.common.utils.log.LogUtils;
import com.brirotro.sdk.model.Device;
import com.brirotro.sdk.model.Motion;
import com.brirotro.sdk.utils.TimeUtils;

import app.protocol.codec.ByteUtils;
import app.protocol.codec.ByteCrcUtils;
import org.apache.commons.lang3.ArrayUtils;
import app.thread.LooperType;
import app.ecg.model.EcgRecord;
import app.ecg.model.packet.Packet;
import app.ecg.model.packet.HeaderPacket;
import app.ecg.model.packet.Body1Packet;
import app.ecg.model.packet.Body2Packet;
import app.ecg.model.packet.Body3Packet;
import app.ecg.model.packet.Body4Packet;
import app.ecg.model.packet.Body5Packet;
import app.ecg.model.packet.Body6Packet;
import app.ecg.model.packet.Body7Packet;
import app.ecg.model.packet.Body8Packet;
import app.ecg.model.packet.EndPacket;
import app.ecg.model.packet.PacketType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds no instance fields, so dispatch and the static helpers all go through the one static
 * parser and its handler. Packets passed in through any two instances land in the same buffer.
 */
public class EcgPacketHandler {

    /**
     * handleMessage keeps repeating TAG_DONE until count reaches Integer.MAX_VALUE, so with a
     * 3-second delay the repeat does not end on its own. Because the comparison runs before count
     * + 1, the increment never overflows.
     */
    public static final int MAX_COUNT = Integer.MAX_VALUE;
    /**
     * A TAG_RETRY chain started by decode at count 0 resends at counts 1 to 5, so six operate-1
     * commands go out in total before handleMessage moves to TAG_DONE with count 1.
     */
    public static final int MAX_RETRY = 5;
    /**
     * Bundle marker with value 10024; it is the one tag that makes sendRequest send operate 1 and
     * that handleMessage bounds by MAX_RETRY.
     */
    public static final int TAG_RETRY = 10000 + 24;
    /**
     * Bundle marker with value 10025; sendRequest sends operate 0 for it, and handleMessage
     * repeats it with a rising count.
     */
    public static final int TAG_DONE = 10000 + 25;
    /**
     * Single shared parser, so its packet buffer and handler are shared by every caller of
     * dispatch.
     */
    public static EcgParser parser = new EcgParser();

    /**
     * Implements Handler.Callback so the delayed messages posted by sendRequest come back to
     * handleMessage through the handler built by LooperPool, while decode runs on whatever thread
     * calls dispatch.
     */
    public static class EcgParser implements Handler.Callback {

        /**
         * Packets of the log in progress, kept in arrival order. A header empties the buffer, a
         * group-0x41 CRC mismatch removes only that group, and a finished assembly clears it all;
         * sorting happens only in the copies made by filterByType.
         */
        public ArrayList<Packet> packets = new ArrayList<>();
        /**
         * Carries the pending timeout message. sendRequest removes every queued message and
         * callback before posting, so each call replaces the previous timeout rather than adding
         * one.
         */
        public Handler handler = LooperPool.newHandler(LooperType.DATA, this);

        /**
         * Returns the handler whose queued message drives the timeout loop; passing it to
         * sendRequest replaces that loop.
         */
        public Handler getHandler() {
            return handler;
        }

        // reschedules the next request; retries switch to TAG_DONE after MAX_RETRY attempts
        @Override
        public boolean handleMessage(Message msg) {
            // Runs only when 3 seconds pass with no newer sendRequest, because each sendRequest
            // empties the queue. The device, count and tag arrive exactly as sendRequest stored
            // them.
            Bundle bundle = msg.getData();
            Device device = (Device) bundle.getSerializable("device");
            int count = bundle.getInt("count");
            int tag = bundle.getInt("tag");
            // Trace from decode's retry at count 0: messages with counts 0 to 4 each resend with
            // count + 1. The message with count 5 takes the else branch, which starts the TAG_DONE
            // chain at count 1 with operate 0.
            if (tag == TAG_RETRY) {
                if (count < MAX_RETRY) {
                    sendRequest(handler, device, count + 1, tag);
                } else {
                    sendRequest(handler, device, 1, TAG_DONE);
                }
            } else if (tag == TAG_DONE) {
                // Each TAG_DONE timeout sends operate 0 and posts itself again, so the loop
                // repeats every 3 seconds until a packet-driven sendRequest replaces it.
                if (count < MAX_COUNT) {
                    sendRequest(handler, device, count + 1, tag);
                }
            }
            // Returning false tells the Handler that the callback did not consume the message, so
            // under the Handler.Callback contract the Handler's own handleMessage is also called.
            return false;
        }

        /**
         * Returns a record only when the end packet of group 0x41 completes a log that passes both
         * its CRC and the header/end order check. Every other packet returns null, including a
         * group-0x40 close that matches. A packet that parsePacket rejects is dropped without
         * touching the buffer or the timeout loop.
         */
        public EcgRecord decode(Device device, byte[] data) {
            Packet packet = parsePacket(device, data);
            if (packet == null) {
                return null;
            }
            // A header starts a new log, so whatever an earlier unfinished or rejected transfer
            // left behind is dropped before the header is stored.
            if (packet.packetType == PacketType.HEADER) {
                if(!packets.isEmpty()){
                    packets.clear();
                }
            }
            packets.add(packet);
            // Sub index 0xe3 of type 0x40 closes the first group. Its CRC covers the payloads of
            // every buffered type-0x40 packet in sub index order: 17 + 27×18 + 18 + 198×18 + 10 =
            // 4095 bytes for a full group.
            if (packet.packetType == PacketType.BODY_4){
                ArrayList<Packet> temp = filterByType(64,packets);
                // On a mismatch the group-0x40 packets stay in the buffer and the device is asked
                // again with operate 1; on a match the TAG_DONE request keeps the transfer going.
                // A sub index received twice stays twice in the list, so its payload enters the
                // CRC input twice.
                if(!checkCrc(temp, ((Body4Packet) packet).crc)){
                    sendRequest(handler,device,TAG_RETRY);
                    return null;
                }
                sendRequest(handler,device, TAG_DONE);
                return null;
            }
            // The end packet closes group 0x41, whose full payload is 18 + 165×18 + 18 + 60×18 + 9
            // = 4095 bytes.
            if(packet.packetType == PacketType.END){
                ArrayList<Packet> temp = filterByType(65,packets);
                if(!checkCrc(temp, ((EndPacket) packet).crc)){
                    // Only the group that did not match is dropped, so a resent group 0x41 is
                    // checked next to the group 0x40 already held.
                    packets.removeAll(temp);
                    sendRequest(handler,device, TAG_RETRY);
                    return null;
                }

                // Builds the whole log as group 0x40 then group 0x41, each sorted by sub index.
                // The list is never empty, because temp contains the end packet itself.
                List<Packet> packets1 = filterByType(64,packets);
                packets1.addAll(temp);
                // A log with no buffered header, for example one whose group 0x40 never arrived,
                // starts with a different packet and is rejected here. This path clears nothing
                // and sends no request, so the previously queued timeout stays in force.
                if(packets1.get(0).packetType != PacketType.HEADER || packets1.get(packets1.size()-1).packetType != PacketType.END){
                    return null;
                }
                EcgRecord ecgRecord = new EcgRecord();
                // Device fields come from the Device passed with this end packet, not the one that
                // delivered the header.
                ecgRecord.deviceID = device.getId();
                ecgRecord.deviceSN = device.getSn();
                ecgRecord.deviceName = device.getName();
                ecgRecord.deviceModel = device.getModel();
                ecgRecord.putData("magnification",device.getMagnification());
                // assemble reads packets1, which holds the same packet objects as the buffer, so
                // the buffer can only be cleared after it returns.
                assemble(packets1,ecgRecord);
                packets.clear();
                // decode reads the complete flag that assemble sets to choose the next request:
                // TAG_DONE (operate 0) when set, TAG_RETRY (operate 1) otherwise.
                sendRequest(handler,device, ecgRecord.complete?TAG_DONE:TAG_RETRY);
                return ecgRecord;
            }
            return null;
        }

        /**
         * Returns a new list of the packets whose first byte equals type, sorted by sub index,
         * without changing the input. Collections.sort is stable, so packets with the same sub
         * index keep their arrival order.
         */
        private ArrayList<Packet> filterByType(int type, List<Packet> packets) {
            ArrayList<Packet> body = new ArrayList<>();
            for (Packet item : packets) {
                if (item.type == type) {
                    body.add(item);
                }
            }
            Collections.sort(body, new Comparator<Packet>() {
                @Override
                public int compare(Packet o1, Packet o2) {
                    // Sub indices come from one unsigned byte (0 to 255), so the subtraction
                    // cannot overflow.
                    return o1.subType - o2.subType;
                }
            });
            return body;
        }

        /**
         * Joins each packet's payload in list order and compares the CRC-16 from ByteCrcUtils with
         * the value the device sent. An empty list gives the CRC of an empty array.
         */
        private boolean checkCrc(List<Packet> packets,int crc16_fw){
            byte[] payload = new byte[0];
            for(int i=0;i<packets.size();i++){
                payload = ArrayUtils.addAll(payload,packets.get(i).payload);
            }
            int targetCrc = ByteCrcUtils.crc16(payload);
            // Logs the device value and the computed value, the latter also in hex, on every check
            // whether or not they match.
            LogUtils.w("End fw crc16_fw = " + crc16_fw + ", sdk crc16_fw = " + targetCrc + ", sdk crc16_fw hexString = " +Integer.toHexString(targetCrc));
            return crc16_fw == ByteCrcUtils.crc16(payload);
        }

        // 组装数据
        private void assemble(List<Packet> packets,EcgRecord ecgRecord){

            // Walks the sorted log once. Every raw 20-byte packet is appended to the record,
            // values from sub indices 0x01 to 0x1c go to addECG, and the remaining sample bytes
            // are gathered into two buffers for the motion decode below.
            int length = packets.size();
            // Collects, in order: the 2 trailing bytes of 0x1c, 198×18 bytes of group-0x40 bodies,
            // 10 bytes of 0xe3, 9 bytes of the 0x41 start packet, 165×18 bytes of group-0x41
            // bodies, and 9 bytes of 0xa6. That is 6564 bytes for a full log, exactly 1094
            // six-byte samples.
            byte[] body2Crc = new byte[0];
            // Collects the 9 trailing bytes of 0xa6, 60×18 bytes from 0xa7 to 0xe2, and the 9 end
            // bytes: 1098 bytes. A full log therefore has one byte for each of the 1094 samples,
            // with 4 left over.
            byte[] endCrc = new byte[0];
            // Sample count taken from bytes 16 and 17 of packet 0x1c. If that packet is missing it
            // stays 0 and no motion is decoded.
            int accCount = 0;

            for(int i=0;i<length;i++){
                Packet packet = packets.get(i);
                ecgRecord.appendRaw(packets.get(i).raw);
                if(packet.packetType == PacketType.HEADER){
                    HeaderPacket headerPacket = (HeaderPacket)packet;
                    // The stored time is the header time times 1000 plus the header count; for
                    // time 5 and count 250 this gives 5250. The same value goes into the data map
                    // and into setTime.
                    ecgRecord.putData("time",headerPacket.time * 1000L + headerPacket.count);
                    ecgRecord.setTime(headerPacket.time * 1000L + headerPacket.count);
                    ecgRecord.putData("leadOn",headerPacket.leadOn);
                    ecgRecord.putData("rri",headerPacket.rri);
                }else if(packet.packetType == PacketType.BODY_1){
                    // 27 packets of 9 values plus one of 7 give 250 ECG values for a full log,
                    // added in sub index order.
                    ecgRecord.addECG(((Body1Packet)packet).ecg);
                }else if(packet.packetType == PacketType.BODY_2){
                    Body2Packet body2 = (Body2Packet)packet;
                    ecgRecord.addECG(body2.ecg);
                    body2Crc = ArrayUtils.addAll(body2Crc,body2.crcBytes);
                    // The field read from bytes 16 and 17 of packet 0x1c becomes the motion sample
                    // count; it is not part of either byte buffer.
                    accCount = body2.crc;
                }else if(packet.packetType == PacketType.BODY_3){
                    body2Crc = ArrayUtils.addAll(body2Crc,((Body3Packet)packet).ecg);
                }else if(packet.packetType == PacketType.BODY_4){
                    Body4Packet body4 = (Body4Packet)packet;
                    body2Crc = ArrayUtils.addAll(body2Crc,body4.crcBytes);
                }else if(packet.packetType == PacketType.BODY_5){
                    body2Crc = ArrayUtils.addAll(body2Crc,((Body5Packet)packet).ecg);
                }else if(packet.packetType == PacketType.BODY_6){
                    body2Crc = ArrayUtils.addAll(body2Crc,((Body6Packet)packet).ecg);
                }else if(packet.packetType == PacketType.BODY_7){
                    Body7Packet body7 = (Body7Packet)packet;
                    body2Crc = ArrayUtils.addAll(body2Crc,body7.ecg);
                    endCrc = ArrayUtils.addAll(endCrc,body7.motion);
                }else if(packet.packetType == PacketType.BODY_8){
                    endCrc = ArrayUtils.addAll(endCrc,((Body8Packet)packet).motion);
                }else if(packet.packetType == PacketType.END){
                    EndPacket end = (EndPacket)packet;
                    // The end packet's 9 leading bytes still feed endCrc, while its CRC value is
                    // stored on the record.
                    endCrc = ArrayUtils.addAll(endCrc,end.crcBytes);
                    ecgRecord.crc = end.crc;
                }

            }

            // each motion sample takes 6 bytes (x, y, z) plus one byte from the second buffer
            List<Motion> motions = new ArrayList<>();
            if(accCount > 0){
                // The 1094 cap equals the 6564-byte length of a full first buffer divided by 6.
                // The check below stops earlier when a buffer is shorter than accCount requires.
                for(int i=0;i<Math.min(accCount,1094);i++){
                    // Sample i needs bytes 6i to 6i+5 of the first buffer and byte i of the
                    // second. For i = 1093 that is bytes 6558 to 6563 and byte 1093.
                    if(i*6+5 >= body2Crc.length || i >= endCrc.length){
                        break;
                    }
                    // Each axis passes the odd byte of its pair as data0, so the second byte of
                    // each 2-byte pair decides the sign in parseSigned.
                    int x = parseSigned(body2Crc[i*6+1],body2Crc[i*6]);
                    int y = parseSigned(body2Crc[i*6+3],body2Crc[i*6+2]);
                    int z = parseSigned(body2Crc[i*6+5],body2Crc[i*6+4]);
                    // The fourth field is the unsigned byte value, 0 to 255.
                    int g = ByteUtils.byteToInt(endCrc[i]);
                    motions.add(new Motion(x,y,z,g));
                }
            }
            // Each element is copied to the same index, so the backward loop leaves the order
            // unchanged.
            Motion[] temp = new Motion[motions.size()];
            for(int i=motions.size()-1;i>=0;i--){
                temp[i] = motions.get(i);
            }
            ecgRecord.addACC(temp);
            ecgRecord.complete = true;
        }

        /**
         * data0 with a value of 32 or more marks a negative. The negative branch computes -(1 + M
         * - result), which is result - (M + 1), where M is what ByteUtils decodes from the bytes
         * of "3FFF". If M is 0x3FFF and data0 is the high byte, then 0x3F,0xFF gives 0x3FFF -
         * 0x4000 = -1, a 14-bit two's complement reading.
         */
        private int parseSigned(byte data0,byte data1){
            int result = ByteUtils.bytesToIntPadded(data0,data1);
            if(ByteUtils.byteToInt(data0) >= 32){ // sign bit is 1 0x20 00100000
                int temp = 1 + ByteUtils.bytesToIntPadded(ByteUtils.hexStringToBytes("3FFF")) - result;
                temp = temp * -1;
                result = temp;
            }
            return result;
        }

        /**
         * Reads data0 as the high byte and returns a 16-bit two's complement value. For example,
         * 0x7F,0xFF gives 32767 and 0xFF,0xFE gives 65534 - 65536 = -2.
         */
        private int parseUnsigned(byte data0,byte data1){
            int result = (data0 & 0xff) << 8 | (data1 & 0xff);
            if(result > 0x7fff){
                result =  result - 0x10000;
            }
            return result;
        }

        // a packet is 20 bytes: type, sub index, then the payload
        private Packet parsePacket(Device device,byte[] data){
            // Anything other than exactly 20 bytes, null included, gives null, so decode ignores
            // it without side effects.
            if(data == null || data.length != 20){
                return null;
            }
            // Byte 0 selects the group and byte 1 the sub index, both read as 0 to 255. Any group
            // byte other than 0x40 or 0x41, or a sub index not listed under its group, returns
            // null.
            int packetType = ByteUtils.byteToInt(data[0]);
            int logIndex = ByteUtils.byteToInt(data[1]);
            switch (packetType){
                // Group 0x40 layout by sub index: 0x00 header; 0x01 to 0x1b nine-value ECG bodies;
                // 0x1c seven values plus a count; 0x1d to 0xe2 raw 18-byte bodies; 0xe3 closing
                // CRC packet. Sub indices above 0xe3 return null.
                case 0x40:{
                    switch (logIndex){
                        case 0x00:{
                            HeaderPacket headerPacket = new HeaderPacket();
                            headerPacket.raw = data;
                            // The header payload is bytes 2 to 18 only, so byte 19 is left out of
                            // the group CRC.
                            byte[] payload = new byte[17];
                            System.arraycopy(data,2,payload,0,payload.length);
                            headerPacket.payload = payload;
                            headerPacket.type = packetType;
                            headerPacket.subType = logIndex;
                            // Bytes 2 to 5 become a time through TimeUtils, and bytes 6 to 7 the
                            // count that assemble adds to time × 1000. lead-on is true only when
                            // the byte is exactly 1.
                            headerPacket.time = TimeUtils.bytes2Time(new byte[]{data[2],data[3],data[4],data[5]});
                            headerPacket.count = ByteUtils.bytesToIntPadded(data[6], data[7]);
                            headerPacket.leadOn = (data[8] == 1);
                            headerPacket.rri = new int[5];
                            // Five big-endian unsigned 16-bit intervals from bytes 9 to 18, each 0
                            // to 65535; for 0x03,0x20 the value is 800.
                            headerPacket.rri[0] = (data[9] & 0xff) << 8 | (data[10] & 0xff);
                            headerPacket.rri[1] = (data[11] & 0xff) << 8 | (data[12] & 0xff);
                            headerPacket.rri[2] = (data[13] & 0xff) << 8 | (data[14] & 0xff);
                            headerPacket.rri[3] = (data[15] & 0xff) << 8 | (data[16] & 0xff);
                            headerPacket.rri[4] = (data[17] & 0xff) << 8 | (data[18] & 0xff);
                            return headerPacket;
                        }
                        case 0x1c:{
                            Body2Packet body2Packet = new Body2Packet();
                            body2Packet.raw = data;
                            byte[] payload = new byte[18];
                            System.arraycopy(data,2,payload,0,payload.length);
                            body2Packet.payload = payload;
                            body2Packet.type = packetType;
                            body2Packet.subType = logIndex;
                            // Seven values from bytes 2 to 15, read by parseUnsigned.
                            body2Packet.ecg = new int[7];
                            for(int i=0;i<body2Packet.ecg.length;i++){
                                body2Packet.ecg[i] = parseUnsigned(data[2+i*2],data[2+i*2+1]);
                            }
                            // Bytes 16 to 17 give the motion sample count used by assemble, and
                            // bytes 18 to 19 are kept as the first 2 bytes of the motion byte
                            // stream.
                            body2Packet.crc = ByteUtils.bytesToIntPadded(data[16],data[17]);
                            byte[] crcBytes = new byte[2];
                            System.arraycopy(data,18,crcBytes,0,crcBytes.length);
                            body2Packet.crcBytes = crcBytes;
                            return body2Packet;
                        }
                        case 0x01:
                        case 0x02:
                        case 0x03:
                        case 0x04:
                        case 0x05:
                        case 0x06:
                        case 0x07:
                        case 0x08:
                        case 0x09:
                        case 0x0a:
                        case 0x0b:
                        case 0x0c:
                        case 0x0d:
                        case 0x0e:
                        case 0x0f:
                        case 0x10:
                        case 0x11:
                        case 0x12:
                        case 0x13:
                        case 0x14:
                        case 0x15:
                        case 0x16:
                        case 0x17:
                        case 0x18:
                        case 0x19:
                        case 0x1a:
                        case 0x1b:{
                            Body1Packet body1Packet = new Body1Packet();
                            body1Packet.raw = data;
                            byte[] payload = new byte[18];
                            System.arraycopy(data,2,payload,0,payload.length);
                            body1Packet.payload = payload;
                            body1Packet.type = packetType;
                            body1Packet.subType = logIndex;
                            // Nine values fill all 18 bytes from 2 to 19.
                            body1Packet.ecg = new int[9];
                            for(int i=0;i<body1Packet.ecg.length;i++){
                                body1Packet.ecg[i] = parseUnsigned(data[2+i*2],data[2+i*2+1]);
                            }
                            return body1Packet;
                        }
                        case 0x1d:
                        case 0x1e:
                        case 0x1f:
                        case 0x20:
                        case 0x21:
                        case 0x22:
                        case 0x23:
                        case 0x24:
                        case 0x25:
                        case 0x26:
                        case 0x27:
                        case 0x28:
                        case 0x29:
                        case 0x2a:
                        case 0x2b:
                        case 0x2c:
                        case 0x2d:
                        case 0x2e:
                        case 0x2f:
                        case 0x30:
                        case 0x31:
                        case 0x32:
                        case 0x33:
                        case 0x34:
                        case 0x35:
                        case 0x36:
                        case 0x37:
                        case 0x38:
                        case 0x39:
                        case 0x3a:
                        case 0x3b:
                        case 0x3c:
                        case 0x3d:
                        case 0x3e:
                        case 0x3f:
                        case 0x40:
                        case 0x41:
                        case 0x42:
                        case 0x43:
                        case 0x44:
                        case 0x45:
                        case 0x46:
                        case 0x47:
                        case 0x48:
                        case 0x49:
                        case 0x4a:
                        case 0x4b:
                        case 0x4c:
                        case 0x4d:
                        case 0x4e:
                        case 0x4f:
                        case 0x50:
                        case 0x51:
                        case 0x52:
                        case 0x53:
                        case 0x54:
                        case 0x55:
                        case 0x56:
                        case 0x57:
                        case 0x58:
                        case 0x59:
                        case 0x5a:
                        case 0x5b:
                        case 0x5c:
                        case 0x5d:
                        case 0x5e:
                        case 0x5f:
                        case 0x60:
                        case 0x61:
                        case 0x62:
                        case 0x63:
                        case 0x64:
                        case 0x65:
                        case 0x66:
                        case 0x67:
                        case 0x68:
                        case 0x69:
                        case 0x6a:
                        case 0x6b:
                        case 0x6c:
                        case 0x6d:
                        case 0x6e:
                        case 0x6f:
                        case 0x70:
                        case 0x71:
                        case 0x72:
                        case 0x73:
                        case 0x74:
                        case 0x75:
                        case 0x76:
                        case 0x77:
                        case 0x78:
                        case 0x79:
                        case 0x7a:
                        case 0x7b:
                        case 0x7c:
                        case 0x7d:
                        case 0x7e:
                        case 0x7f:
                        case 0x80:
                        case 0x81:
                        case 0x82:
                        case 0x83:
                        case 0x84:
                        case 0x85:
                        case 0x86:
                        case 0x87:
                        case 0x88:
                        case 0x89:
                        case 0x8a:
                        case 0x8b:
                        case 0x8c:
                        case 0x8d:
                        case 0x8e:
                        case 0x8f:
                        case 0x90:
                        case 0x91:
                        case 0x92:
                        case 0x93:
                        case 0x94:
                        case 0x95:
                        case 0x96:
                        case 0x97:
                        case 0x98:
                        case 0x99:
                        case 0x9a:
                        case 0x9b:
                        case 0x9c:
                        case 0x9d:
                        case 0x9e:
                        case 0x9f:
                        case 0xa0:
                        case 0xa1:
                        case 0xa2:
                        case 0xa3:
                        case 0xa4:
                        case 0xa5:
                        case 0xa6:
                        case 0xa7:
                        case 0xa8:
                        case 0xa9:
                        case 0xaa:
                        case 0xab:
                        case 0xac:
                        case 0xad:
                        case 0xae:
                        case 0xaf:
                        case 0xb0:
                        case 0xb1:
                        case 0xb2:
                        case 0xb3:
                        case 0xb4:
                        case 0xb5:
                        case 0xb6:
                        case 0xb7:
                        case 0xb8:
                        case 0xb9:
                        case 0xba:
                        case 0xbb:
                        case 0xbc:
                        case 0xbd:
                        case 0xbe:
                        case 0xbf:
                        case 0xc0:
                        case 0xc1:
                        case 0xc2:
                        case 0xc3:
                        case 0xc4:
                        case 0xc5:
                        case 0xc6:
                        case 0xc7:
                        case 0xc8:
                        case 0xc9:
                        case 0xca:
                        case 0xcb:
                        case 0xcc:
                        case 0xcd:
                        case 0xce:
                        case 0xcf:
                        case 0xd0:
                        case 0xd1:
                        case 0xd2:
                        case 0xd3:
                        case 0xd4:
                        case 0xd5:
                        case 0xd6:
                        case 0xd7:
                        case 0xd8:
                        case 0xd9:
                        case 0xda:
                        case 0xdb:
                        case 0xdc:
                        case 0xdd:
                        case 0xde:
                        case 0xdf:
                        case 0xe0:
                        case 0xe1:
                        case 0xe2:{
                            Body3Packet body3Packet = new Body3Packet();
                            body3Packet.raw = data;
                            byte[] payload = new byte[18];
                            System.arraycopy(data,2,payload,0,payload.length);
                            body3Packet.payload = payload;
                            body3Packet.type = packetType;
                            body3Packet.subType = logIndex;
                            // The bytes are kept undecoded; assemble adds them to the first motion
                            // buffer.
                            byte[] ecg = new byte[18];
                            System.arraycopy(data,2,ecg,0,ecg.length);
                            body3Packet.ecg = ecg;
                            return body3Packet;
                        }
                        case 0xe3:{
                            Body4Packet body4Packet = new Body4Packet();
                            body4Packet.raw = data;
                            // Only bytes 2 to 11 form the payload and the buffered bytes, so the
                            // CRC in bytes 12 to 13 stays out of its own checksum; bytes 14 to 19
                            // are not read.
                            byte[] payload = new byte[10];
                            System.arraycopy(data,2,payload,0,payload.length);
                            body4Packet.payload = payload;
                            body4Packet.type = packetType;
                            body4Packet.subType = logIndex;
                            byte[] crcBytes = new byte[10];
                            System.arraycopy(data,2,crcBytes,0,crcBytes.length);
                            body4Packet.crcBytes = crcBytes;
                            body4Packet.crc = ByteUtils.bytesToIntPadded(data[12],data[13]);
                            return body4Packet;
                        }
                    }
                    return null;
                }
                // Group 0x41 layout: 0x00 start packet with time, count, lead flag and value; 0x01
                // to 0xa5 18-byte bodies; 0xa6 split body; 0xa7 to 0xe2 bodies for the second
                // buffer; 0xe3 end packet.
                case 0x41:{
                    switch (logIndex){
                        case 0x00:{
                            Body5Packet body5Packet = new Body5Packet();
                            body5Packet.raw = data;
                            byte[] payload = new byte[18];
                            System.arraycopy(data,2,payload,0,payload.length);
                            body5Packet.payload = payload;
                            body5Packet.type = packetType;
                            body5Packet.subType = logIndex;
                            // Time, count and lead-on use the same bytes 2 to 8 as the header, and
                            // bytes 9 to 10 give value. assemble takes only the 9 trailing bytes
                            // from this packet.
                            body5Packet.time = TimeUtils.bytes2Time(new byte[]{data[2],data[3],data[4],data[5]});
                            body5Packet.count = ByteUtils.bytesToIntPadded(data[6], data[7]);
                            body5Packet.leadOn = (data[8] == 1);
                            body5Packet.value = ByteUtils.bytesToIntPadded(data[9], data[10]);
                            byte[] ecg = new byte[9];
                            System.arraycopy(data,11,ecg,0,ecg.length);
                            body5Packet.ecg = ecg;
                            return body5Packet;
                        }
                        case 0x01:
                        case 0x02:
                        case 0x03:
                        case 0x04:
                        case 0x05:
                        case 0x06:
                        case 0x07:
                        case 0x08:
                        case 0x09:
                        case 0x0a:
                        case 0x0b:
                        case 0x0c:
                        case 0x0d:
                        case 0x0e:
                        case 0x0f:
                        case 0x10:
                        case 0x11:
                        case 0x12:
                        case 0x13:
                        case 0x14:
                        case 0x15:
                        case 0x16:
                        case 0x17:
                        case 0x18:
                        case 0x19:
                        case 0x1a:
                        case 0x1b:
                        case 0x1c:
                        case 0x1d:
                        case 0x1e:
                        case 0x1f:
                        case 0x20:
                        case 0x21:
                        case 0x22:
                        case 0x23:
                        case 0x24:
                        case 0x25:
                        case 0x26:
                        case 0x27:
                        case 0x28:
                        case 0x29:
                        case 0x2a:
                        case 0x2b:
                        case 0x2c:
                        case 0x2d:
                        case 0x2e:
                        case 0x2f:
                        case 0x30:
                        case 0x31:
                        case 0x32:
                        case 0x33:
                        case 0x34:
                        case 0x35:
                        case 0x36:
                        case 0x37:
                        case 0x38:
                        case 0x39:
                        case 0x3a:
                        case 0x3b:
                        case 0x3c:
                        case 0x3d:
                        case 0x3e:
                        case 0x3f:
                        case 0x40:
                        case 0x41:
                        case 0x42:
                        case 0x43:
                        case 0x44:
                        case 0x45:
                        case 0x46:
                        case 0x47:
                        case 0x48:
                        case 0x49:
                        case 0x4a:
                        case 0x4b:
                        case 0x4c:
                        case 0x4d:
                        case 0x4e:
                        case 0x4f:
                        case 0x50:
                        case 0x51:
                        case 0x52:
                        case 0x53:
                        case 0x54:
                        case 0x55:
                        case 0x56:
                        case 0x57:
                        case 0x58:
                        case 0x59:
                        case 0x5a:
                        case 0x5b:
                        case 0x5c:
                        case 0x5d:
                        case 0x5e:
                        case 0x5f:
                        case 0x60:
                        case 0x61:
                        case 0x62:
                        case 0x63:
                        case 0x64:
                        case 0x65:
                        case 0x66:
                        case 0x67:
                        case 0x68:
                        case 0x69:
                        case 0x6a:
                        case 0x6b:
                        case 0x6c:
                        case 0x6d:
                        case 0x6e:
                        case 0x6f:
                        case 0x70:
                        case 0x71:
                        case 0x72:
                        case 0x73:
                        case 0x74:
                        case 0x75:
                        case 0x76:
                        case 0x77:
                        case 0x78:
                        case 0x79:
                        case 0x7a:
                        case 0x7b:
                        case 0x7c:
                        case 0x7d:
                        case 0x7e:
                        case 0x7f:
                        case 0x80:
                        case 0x81:
                        case 0x82:
                        case 0x83:
                        case 0x84:
                        case 0x85:
                        case 0x86:
                        case 0x87:
                        case 0x88:
                        case 0x89:
                        case 0x8a:
                        case 0x8b:
                        case 0x8c:
                        case 0x8d:
                        case 0x8e:
                        case 0x8f:
                        case 0x90:
                        case 0x91:
                        case 0x92:
                        case 0x93:
                        case 0x94:
                        case 0x95:
                        case 0x96:
                        case 0x97:
                        case 0x98:
                        case 0x99:
                        case 0x9a:
                        case 0x9b:
                        case 0x9c:
                        case 0x9d:
                        case 0x9e:
                        case 0x9f:
                        case 0xa0:
                        case 0xa1:
                        case 0xa2:
                        case 0xa3:
                        case 0xa4:
                        case 0xa5:{
                            Body6Packet body6Packet = new Body6Packet();
                            body6Packet.raw = data;
                            byte[] payload = new byte[18];
                            System.arraycopy(data,2,payload,0,payload.length);
                            body6Packet.payload = payload;
                            body6Packet.type = packetType;
                            body6Packet.subType = logIndex;
                            byte[] ecg = new byte[18];
                            System.arraycopy(data,2,ecg,0,ecg.length);
                            body6Packet.ecg = ecg;
                            return body6Packet;
                        }
                        case 0xa6:{
                            Body7Packet body7Packet = new Body7Packet();
                            body7Packet.raw = data;
                            byte[] payload = new byte[18];
                            System.arraycopy(data,2,payload,0,payload.length);
                            body7Packet.payload = payload;
                            body7Packet.type = packetType;
                            body7Packet.subType = logIndex;
                            // Bytes 2 to 10 continue the first motion buffer, and bytes 11 to 19
                            // start the second.
                            byte[] ecg = new byte[9];
                            System.arraycopy(data,2,ecg,0,ecg.length);
                            body7Packet.ecg = ecg;
                            byte[] motion = new byte[9];
                            System.arraycopy(data,11,motion,0,motion.length);
                            body7Packet.motion = motion;
                            return body7Packet;
                        }
                        case 0xa7:
                        case 0xa8:
                        case 0xa9:
                        case 0xaa:
                        case 0xab:
                        case 0xac:
                        case 0xad:
                        case 0xae:
                        case 0xaf:
                        case 0xb0:
                        case 0xb1:
                        case 0xb2:
                        case 0xb3:
                        case 0xb4:
                        case 0xb5:
                        case 0xb6:
                        case 0xb7:
                        case 0xb8:
                        case 0xb9:
                        case 0xba:
                        case 0xbb:
                        case 0xbc:
                        case 0xbd:
                        case 0xbe:
                        case 0xbf:
                        case 0xc0:
                        case 0xc1:
                        case 0xc2:
                        case 0xc3:
                        case 0xc4:
                        case 0xc5:
                        case 0xc6:
                        case 0xc7:
                        case 0xc8:
                        case 0xc9:
                        case 0xca:
                        case 0xcb:
                        case 0xcc:
                        case 0xcd:
                        case 0xce:
                        case 0xcf:
                        case 0xd0:
                        case 0xd1:
                        case 0xd2:
                        case 0xd3:
                        case 0xd4:
                        case 0xd5:
                        case 0xd6:
                        case 0xd7:
                        case 0xd8:
                        case 0xd9:
                        case 0xda:
                        case 0xdb:
                        case 0xdc:
                        case 0xdd:
                        case 0xde:
                        case 0xdf:
                        case 0xe0:
                        case 0xe1:
                        case 0xe2:{
                            Body8Packet body8Packet = new Body8Packet();
                            body8Packet.raw = data;
                            byte[] payload = new byte[18];
                            System.arraycopy(data,2,payload,0,payload.length);
                            body8Packet.payload = payload;
                            body8Packet.type = packetType;
                            body8Packet.subType = logIndex;
                            byte[] motion = new byte[18];
                            System.arraycopy(data,2,motion,0,motion.length);
                            body8Packet.motion = motion;
                            return body8Packet;
                        }
                        case 0xe3:{
                            EndPacket endPacket = new EndPacket();
                            endPacket.raw = data;
                            // Payload and buffered bytes are bytes 2 to 10; the CRC is read from
                            // bytes 11 to 12.
                            byte[] payload = new byte[9];
                            System.arraycopy(data,2,payload,0,payload.length);
                            endPacket.payload = payload;
                            endPacket.type = packetType;
                            endPacket.subType = logIndex;
                            byte[] crcBytes = new byte[9];
                            System.arraycopy(data,2,crcBytes,0,crcBytes.length);
                            endPacket.crcBytes = crcBytes;
                            endPacket.crc = ByteUtils.bytesToIntPadded(data[11],data[12]);
                            return endPacket;
                        }
                    }
                    return null;
                }
            }
            return null;
        }

    }

    /**
     * Feeds one notification value to the shared parser and reports only finished logs, as a map
     * whose single key "data" holds the EcgRecord. The listener is called only when a record is
     * produced.
     */
    public void dispatch(Device device, byte[] value, DataReceiveListener listener) {
        EcgRecord record = parser.decode(device, value);
        if (record != null) {
            Map<String, Object> data = new HashMap<>();
            data.put("data", record);
            listener.onReceiveData(device, data);
        }
    }

    /**
     * Starts a chain at count 0, the form decode always uses.
     */
    public static void sendRequest(Handler handler, Device device, int tag) {
        sendRequest(handler, device, 0, tag);
    }

    /**
     * Sends the command now, then replaces any queued timeout with one that fires after 3000 ms
     * carrying the same device, count and tag. A null device skips the command but the timeout is
     * still scheduled.
     */
    public static void sendRequest(Handler handler, Device device, int count, int tag) {
        // subN is always 0xFF on this path.
        int subN = 0xFF;
        sendCommand(device, tag == TAG_RETRY ? 1 : 0, subN);
        Message message = Message.obtain();
        Bundle bundle = new Bundle();
        bundle.putSerializable("device", device);
        bundle.putInt("count", count);
        bundle.putInt("tag", tag);
        message.setData(bundle);
        // A null token removes every message and callback on this handler, which lets a new
        // packet-driven request cancel the old timeout.
        handler.removeCallbacksAndMessages(null);
        handler.sendMessageDelayed(message, 3000L);
    }

    /**
     * Builds a request of type 2001 with the operate and subN parameters and hands it to the SDK
     * client with a new CommandCallback; nothing here reads the result.
     */
    public static void sendCommand(Device device, int operate, int subN) {
        if (device == null) {
            return;
        }
        CommandRequest request = new CommandRequest.Builder()
                .setType(2001)
                .addParam("operate", operate)
                .addParam("subN", subN)
                .build();
        VitalClient.getInstance().execute(device, request, new CommandCallback());
    }

}
