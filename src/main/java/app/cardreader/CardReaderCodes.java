/*
 * Builds a byte message from a van code string and a reader result code. The van code's UTF-8
 * bytes followed by "DC" and "00" form a header, and the header bytes at index 6 and 7 are
 * replaced by the two code bytes. Next comes a fixed euc-kr text, chosen by comparing code[0] as
 * an unsigned value against a chain of cases, and then "[", the toHex text of code[0] and "]".
 * Three cases (0xCF, 0xE8, 0xFB) also overwrite header bytes 4 and 5 before the text is attached.
 * The shared instance holds no fields, so every call builds new arrays from its own arguments
 * alone.
 */
package app.cardreader;

import java.nio.charset.Charset;

import kotlin.jvm.internal.DefaultConstructorMarker;
import nh.m_2;

import kotlin.collections.ArraysKt;

import util.Crypto;

import kotlin.text.Charsets;

/**
 * Turns a one-byte reader result code into a byte message. The header bytes come first, then the
 * euc-kr text chosen by code[0], then "[", the toHex text of code[0], and "]".
 */
public final class CardReaderCodes {

	/**
	 * Shared builder with no fields. Passing null for the marker reaches the same no-argument
	 * constructor, so this instance behaves like one made with new MessageBuilder().
	 */
	public static final MessageBuilder instance = new MessageBuilder(null);

	/**
	 * Holds no fields, so one instance can serve every caller, and nothing carries over from one
	 * buildMessage call to the next.
	 */
	public static final class MessageBuilder {

		public MessageBuilder() {}

		/**
		 * The marker argument is ignored. The constructor only delegates to the no-argument one,
		 * so the null passed by instance is never read.
		 */
		public MessageBuilder(DefaultConstructorMarker marker) {
			this();
		}

		/**
		 * Builds a reader response: van code + "DC" + "00", the two code bytes at
		 * positions 6 and 7, the euc-kr error text for code[0] and "[code]" at the end.
		 */
		public final byte[] buildMessage(final String vanCode, final byte[] code) {
			m_2.f(vanCode, "VanCode");
			m_2.f(code, "Code");

			// Assigned in every branch of the chain below, the final else included, so it always
			// holds a value before the bracket suffix is appended.
			byte[] messageResult;
			// vanCode is encoded as UTF-8, while every message text below uses euc-kr. Non-ASCII
			// characters in vanCode can therefore come out differently from the same characters in
			// the text.
			var prefixResult = vanCode.getBytes(Charsets.UTF_8);
			m_2.e(prefixResult, "getBytes(...)");

			// Together with the van code, these two ASCII literals build the header. For a 4-byte
			// van code such as "ABCD" the header is A B C D D C 0 0, which puts "DC" at indices 4
			// and 5 and "00" at indices 6 and 7.
			var mask1Result = "DC".getBytes(Charsets.UTF_8);
			m_2.e(mask1Result, "getBytes(...)");
			// ArraysKt.plus returns a new array holding both inputs, so prefixResult is reassigned
			// rather than grown in place. Its length here is the van code byte count plus 2.
			prefixResult = ArraysKt.plus(prefixResult, mask1Result);
			var mask2Result = "00".getBytes(Charsets.UTF_8);
			m_2.e(mask2Result, "getBytes(...)");
			// The header is now the van code byte count plus 4 bytes long. The writes to index 6
			// and 7 below throw ArrayIndexOutOfBoundsException unless the van code encodes to at
			// least 4 UTF-8 bytes.
			prefixResult = ArraysKt.plus(prefixResult, mask2Result);

			// Indices 6 and 7 are counted from the start of the whole header, not from the "00"
			// pair. They land on "00" only when the van code is exactly 4 bytes; with a 6-byte van
			// code they overwrite the "DC" instead.
			prefixResult[6] = code[0];
			// Reading code[1] throws ArrayIndexOutOfBoundsException when the code is shorter than
			// 2 bytes. code[1] is used only here, and any bytes after it are never read.
			prefixResult[7] = code[1];

			// Byte.toUnsignedInt maps the signed byte into 0 to 255 so it can be compared with the
			// hex literals. Each value appears in only one case, so at most one text is chosen,
			// and it is appended to the header as it stands at that point.
			if (Byte.toUnsignedInt(code[0]) == 0x40) {
				// Charset.forName throws UnsupportedCharsetException if the runtime lacks euc-kr.
				// Each branch repeats this lookup rather than sharing one, and every lookup gives
				// the same charset.
				Charset Charset = java.nio.charset.Charset.forName("euc-kr");
				m_2.e(Charset, "forName (\"euc-kr\")");
				// String.getBytes(Charset) replaces any character euc-kr cannot map with the
				// charset's replacement bytes rather than throwing. So once the charset is found,
				// encoding the text does not fail.
				byte[] postfixResult2 = "IC READER가 빠졌습니다. READER를 확인해 주세요".getBytes(Charset);
				m_2.e(postfixResult2, "getBytes(...)");
				messageResult = ArraysKt.plus(prefixResult, postfixResult2);

			} else if (Byte.toUnsignedInt(code[0]) == 0x41) {
				Charset Charset = java.nio.charset.Charset.forName("euc-kr");
				m_2.e(Charset, "forName (\"euc-kr\")");
				// The two spaces between READING and TIMEOUT are part of the text, and they are
				// counted in the output, which makes this text 19 bytes long.
				byte[] postfixResult2 = "IC READING  TIMEOUT".getBytes(Charset);
				m_2.e(postfixResult2, "getBytes(...)");
				messageResult = ArraysKt.plus(prefixResult, postfixResult2);
				
			} else if (Byte.toUnsignedInt(code[0]) == 0x42) {
				Charset Charset = java.nio.charset.Charset.forName("euc-kr");
				m_2.e(Charset, "forName (\"euc-kr\")");
				byte[] postfixResult2 = "IC READER OPEN ERROR. READER를 확인해 주세요".getBytes(Charset);
				m_2.e(postfixResult2, "getBytes(...)");
				messageResult = ArraysKt.plus(prefixResult, postfixResult2);
				
			} else if (Byte.toUnsignedInt(code[0]) == 0x43) {
				Charset Charset = java.nio.charset.Charset.forName("euc-kr");
				m_2.e(Charset, "forName(\"euc-kr\")");
				byte[] postfixResult2 = "잘못된 명령입니다".getBytes(Charset);
				m_2.e(postfixResult2, "getBytes(...)");
				messageResult = ArraysKt.plus(prefixResult, postfixResult2);
				
			} else if (Byte.toUnsignedInt(code[0]) == 0x44) {
				Charset Charset = java.nio.charset.Charset.forName("euc-kr");
				m_2.e(Charset, "forName(\"euc-kr\")");
				byte[] postfixResult2 = "IC READR에 연결할수 없습니다.".getBytes(Charset);
				m_2.e(postfixResult2, "getBytes(...)");
				messageResult = ArraysKt.plus(prefixResult, postfixResult2);
				
			} else if (Byte.toUnsignedInt(code[0]) == 0x45) {
				Charset Charset = java.nio.charset.Charset.forName("euc-kr");
				m_2.e(Charset, "forName(\"euc-kr\")");
				byte[] postfixResult2 = "IC READER가 없습니다.".getBytes(Charset);
				m_2.e(postfixResult2, "getBytes(...)");
				messageResult = ArraysKt.plus(prefixResult, postfixResult2);
				
			} else if (Byte.toUnsignedInt(code[0]) == 0x70) {
				Charset Charset = java.nio.charset.Charset.forName("euc-kr");
				m_2.e(Charset, "forName(\"euc-kr\")");
				byte[] postfixResult2 = "사용 불가 카드 환불해 주세요".getBytes(Charset);
				m_2.e(postfixResult2, "getBytes(...)");
				messageResult = ArraysKt.plus(prefixResult, postfixResult2);
				
			} else if (Byte.toUnsignedInt(code[0]) == 0x8C) {
				// Without the unsigned conversion, (byte)0x8C is the signed value -116 and would
				// never equal the int literal 0x8C, which is 140. Byte.toUnsignedInt turns -116
				// back into 140, so this case and every case from 0x80 upward can match.
				Charset Charset = java.nio.charset.Charset.forName("euc-kr");
				m_2.e(Charset, "forName(\"euc-kr\")");
				byte[] postfixResult2 = "IC CARD APDU 응답 오류".getBytes(Charset);
				m_2.e(postfixResult2, "getBytes(...)");
				messageResult = ArraysKt.plus(prefixResult, postfixResult2);
				
			} else if (Byte.toUnsignedInt(code[0]) == 0x8D) {
				Charset Charset = java.nio.charset.Charset.forName("euc-kr");
				m_2.e(Charset, "forName(\"euc-kr\")");
				byte[] postfixResult2 = "거래조건이 맞지 않음".getBytes(Charset);
				m_2.e(postfixResult2, "getBytes(...)");
				messageResult = ArraysKt.plus(prefixResult, postfixResult2);
				
			} else if (Byte.toUnsignedInt(code[0]) == 0x90) {
				Charset Charset = java.nio.charset.Charset.forName("euc-kr");
				m_2.e(Charset, "forName(\"euc-kr\")");
				byte[] postfixResult2 = "재거래 요청".getBytes(Charset);
				m_2.e(postfixResult2, "getBytes(...)");
				messageResult = ArraysKt.plus(prefixResult, postfixResult2);
				
			} else if (Byte.toUnsignedInt(code[0]) == 0x91) {
				Charset Charset = java.nio.charset.Charset.forName("euc-kr");
				m_2.e(Charset, "forName(\"euc-kr\")");
				byte[] postfixResult2 = "취소(오류복구) 요청".getBytes(Charset);
				m_2.e(postfixResult2, "getBytes(...)");
				messageResult = ArraysKt.plus(prefixResult, postfixResult2);
				
			} else if (Byte.toUnsignedInt(code[0]) == 0x92) {
				Charset Charset = java.nio.charset.Charset.forName("euc-kr");
				m_2.e(Charset, "forName(\"euc-kr\")");
				byte[] postfixResult2 = "거래 불가능 발핼사 ID".getBytes(Charset);
				m_2.e(postfixResult2, "getBytes(...)");
				messageResult = ArraysKt.plus(prefixResult, postfixResult2);
				
			} else if (Byte.toUnsignedInt(code[0]) == 0x93) {
				Charset Charset = java.nio.charset.Charset.forName("euc-kr");
				m_2.e(Charset, "forName(\"euc-kr\")");
				byte[] postfixResult2 = "선불카드 SIGN 오류".getBytes(Charset);
				m_2.e(postfixResult2, "getBytes(...)");
				messageResult = ArraysKt.plus(prefixResult, postfixResult2);
				
			} else if (Byte.toUnsignedInt(code[0]) == 0x94) {
				Charset Charset = java.nio.charset.Charset.forName("euc-kr");
				m_2.e(Charset, "forName(\"euc-kr\")");
				byte[] postfixResult2 = "CA KEY 오류".getBytes(Charset);
				m_2.e(postfixResult2, "getBytes(...)");
				messageResult = ArraysKt.plus(prefixResult, postfixResult2);
				
			} else if (Byte.toUnsignedInt(code[0]) == 0x95) {
				Charset Charset = java.nio.charset.Charset.forName("euc-kr");
				m_2.e(Charset, "forName(\"euc-kr\")");
				byte[] postfixResult2 = "명령/파라메터 오류".getBytes(Charset);
				m_2.e(postfixResult2, "getBytes(...)");
				messageResult = ArraysKt.plus(prefixResult, postfixResult2);
				
			} else if (Byte.toUnsignedInt(code[0]) == 0x96) {
				Charset Charset = java.nio.charset.Charset.forName("euc-kr");
				m_2.e(Charset, "forName(\"euc-kr\")");
				byte[] postfixResult2 = "지원되지 않는 카드".getBytes(Charset);
				m_2.e(postfixResult2, "getBytes(...)");
				messageResult = ArraysKt.plus(prefixResult, postfixResult2);
				
			} else if (Byte.toUnsignedInt(code[0]) == 0x97) {
				Charset Charset = java.nio.charset.Charset.forName("euc-kr");
				m_2.e(Charset, "forName(\"euc-kr\")");
				byte[] postfixResult2 = "동일카드가 아님".getBytes(Charset);
				m_2.e(postfixResult2, "getBytes(...)");
				messageResult = ArraysKt.plus(prefixResult, postfixResult2);
				
			} else if (Byte.toUnsignedInt(code[0]) == 0x98) {
				Charset Charset = java.nio.charset.Charset.forName("euc-kr");
				m_2.e(Charset, "forName(\"euc-kr\")");
				byte[] postfixResult2 = "카드잔액 이상 오류".getBytes(Charset);
				m_2.e(postfixResult2, "getBytes(...)");
				messageResult = ArraysKt.plus(prefixResult, postfixResult2);
				
			} else if (Byte.toUnsignedInt(code[0]) == 0x99) {
				Charset Charset = java.nio.charset.Charset.forName("euc-kr");
				m_2.e(Charset, "forName(\"euc-kr\")");
				byte[] postfixResult2 = "SAM SIGN 오류".getBytes(Charset);
				m_2.e(postfixResult2, "getBytes(...)");
				messageResult = ArraysKt.plus(prefixResult, postfixResult2);
				
			} else if (Byte.toUnsignedInt(code[0]) == 0x9A) {
				Charset Charset = java.nio.charset.Charset.forName("euc-kr");
				m_2.e(Charset, "forName(\"euc-kr\")");
				byte[] postfixResult2 = "잔액 부족".getBytes(Charset);
				m_2.e(postfixResult2, "getBytes(...)");
				messageResult = ArraysKt.plus(prefixResult, postfixResult2);
				
			} else if (Byte.toUnsignedInt(code[0]) == 0x9B) {
				Charset Charset = java.nio.charset.Charset.forName("euc-kr");
				m_2.e(Charset, "forName(\"euc-kr\")");
				byte[] postfixResult2 = "카드인식 오류".getBytes(Charset);
				m_2.e(postfixResult2, "getBytes(...)");
				messageResult = ArraysKt.plus(prefixResult, postfixResult2);
				
			} else if (Byte.toUnsignedInt(code[0]) == 0x9C) {
				Charset Charset = java.nio.charset.Charset.forName("euc-kr");
				m_2.e(Charset, "forName(\"euc-kr\")");
				byte[] postfixResult2 = "마지박 거래내역 없음".getBytes(Charset);
				m_2.e(postfixResult2, "getBytes(...)");
				messageResult = ArraysKt.plus(prefixResult, postfixResult2);
				
			} else if (Byte.toUnsignedInt(code[0]) == 0x9D) {
				Charset Charset = java.nio.charset.Charset.forName("euc-kr");
				m_2.e(Charset, "forName(\"euc-kr\")");
				byte[] postfixResult2 = "SAM CARD 응답 오류".getBytes(Charset);
				m_2.e(postfixResult2, "getBytes(...)");
				messageResult = ArraysKt.plus(prefixResult, postfixResult2);
				
			} else if (Byte.toUnsignedInt(code[0]) == 0x9E) {
				Charset Charset = java.nio.charset.Charset.forName("euc-kr");
				m_2.e(Charset, "forName(\"euc-kr\")");
				byte[] postfixResult2 = "거래내역 및 개수 조회 오류".getBytes(Charset);
				m_2.e(postfixResult2, "getBytes(...)");
				messageResult = ArraysKt.plus(prefixResult, postfixResult2);
				
			} else if (Byte.toUnsignedInt(code[0]) == 0x9F) {
				Charset Charset = java.nio.charset.Charset.forName("euc-kr");
				m_2.e(Charset, "forName(\"euc-kr\")");
				byte[] postfixResult2 = "미정의 거래/처리불가능 기능".getBytes(Charset);
				m_2.e(postfixResult2, "getBytes(...)");
				messageResult = ArraysKt.plus(prefixResult, postfixResult2);
				
			} else if (Byte.toUnsignedInt(code[0]) == 0xA0) {
				Charset Charset = java.nio.charset.Charset.forName("euc-kr");
				m_2.e(Charset, "forName(\"euc-kr\")");
				byte[] postfixResult2 = "P2P 통신 오류".getBytes(Charset);
				m_2.e(postfixResult2, "getBytes(...)");
				messageResult = ArraysKt.plus(prefixResult, postfixResult2);
				
			} else if (Byte.toUnsignedInt(code[0]) == 0xA1) {
				Charset Charset = java.nio.charset.Charset.forName("euc-kr");
				m_2.e(Charset, "forName(\"euc-kr\")");
				byte[] postfixResult2 = "P2P 처리 TIMEOUT".getBytes(Charset);
				m_2.e(postfixResult2, "getBytes(...)");
				messageResult = ArraysKt.plus(prefixResult, postfixResult2);
				
			} else if (Byte.toUnsignedInt(code[0]) == 0xA5) {
				Charset Charset = java.nio.charset.Charset.forName("euc-kr");
				m_2.e(Charset, "forName(\"euc-kr\")");
				byte[] postfixResult2 = "NFC TAG WRITE 오류".getBytes(Charset);
				m_2.e(postfixResult2, "getBytes(...)");
				messageResult = ArraysKt.plus(prefixResult, postfixResult2);
				
			} else if (Byte.toUnsignedInt(code[0]) == 0xA7) {
				Charset Charset = java.nio.charset.Charset.forName("euc-kr");
				m_2.e(Charset, "forName(\"euc-kr\")");
				byte[] postfixResult2 = "바코드 처리 TIMEOUT 또는 사용자선택 TIMEOUT".getBytes(Charset);
				m_2.e(postfixResult2, "getBytes(...)");
				messageResult = ArraysKt.plus(prefixResult, postfixResult2);
				
			} else if (Byte.toUnsignedInt(code[0]) == 0xB0) {
				Charset Charset = java.nio.charset.Charset.forName("euc-kr");
				m_2.e(Charset, "forName(\"euc-kr\")");
				byte[] postfixResult2 = "사용할 수 있는 카드 없음".getBytes(Charset);
				m_2.e(postfixResult2, "getBytes(...)");
				messageResult = ArraysKt.plus(prefixResult, postfixResult2);
				
			} else if (Byte.toUnsignedInt(code[0]) == 0xB1) {
				Charset Charset = java.nio.charset.Charset.forName("euc-kr");
				m_2.e(Charset, "forName(\"euc-kr\")");
				byte[] postfixResult2 = "사용할 카드가 선택되지 않았습니다.".getBytes(Charset);
				m_2.e(postfixResult2, "getBytes(...)");
				messageResult = ArraysKt.plus(prefixResult, postfixResult2);

			} else if (Byte.toUnsignedInt(code[0]) == 0xC3) {
				Charset Charset = java.nio.charset.Charset.forName("euc-kr");
				m_2.e(Charset, "forName(\"euc-kr\")");
				byte[] postfixResult2 = "비밀번호 오류".getBytes(Charset);
				m_2.e(postfixResult2, "getBytes(...)");
				messageResult = ArraysKt.plus(prefixResult, postfixResult2);

			} else if (Byte.toUnsignedInt(code[0]) == 0xC4) {
				Charset Charset = java.nio.charset.Charset.forName("euc-kr");
				m_2.e(Charset, "forName(\"euc-kr\")");
				byte[] postfixResult2 = "비밀번호 LOCK".getBytes(Charset);
				m_2.e(postfixResult2, "getBytes(...)");
				messageResult = ArraysKt.plus(prefixResult, postfixResult2);

			} else if (Byte.toUnsignedInt(code[0]) == 0xC6) {
				Charset Charset = java.nio.charset.Charset.forName("euc-kr");
				m_2.e(Charset, "forName(\"euc-kr\")");
				byte[] postfixResult2 = "계좌정보 오류".getBytes(Charset);
				m_2.e(postfixResult2, "getBytes(...)");
				messageResult = ArraysKt.plus(prefixResult, postfixResult2);

			} else if (Byte.toUnsignedInt(code[0]) == 0xCC) {
				Charset Charset = java.nio.charset.Charset.forName("euc-kr");
				m_2.e(Charset, "forName(\"euc-kr\")");
				byte[] postfixResult2 = "망취소".getBytes(Charset);
				m_2.e(postfixResult2, "getBytes(...)");
				messageResult = ArraysKt.plus(prefixResult, postfixResult2);

			} else if (Byte.toUnsignedInt(code[0]) == 0xCD) {
				Charset Charset = java.nio.charset.Charset.forName("euc-kr");
				m_2.e(Charset, "forName (\"euc-kr\")");
				byte[] postfixResult2 = "단말기 또는 POS CANCLE".getBytes(Charset);
				m_2.e(postfixResult2, "getBytes(...)");
				messageResult = ArraysKt.plus(prefixResult, postfixResult2);

			} else if (Byte.toUnsignedInt(code[0]) == 0xCE) {
				Charset Charset = java.nio.charset.Charset.forName("euc-kr");
				m_2.e(Charset, "forName (\"euc-kr\")");
				byte[] postfixResult2 = "카드거래 거절".getBytes(Charset);
				m_2.e(postfixResult2, "getBytes(...)");
				messageResult = ArraysKt.plus(prefixResult, postfixResult2);

			} else if (Byte.toUnsignedInt(code[0]) == 0xCF) {
				// Written into the header before ArraysKt.plus copies it, so the text follows a
				// header whose indices 4 and 5 read 'R' and 'D'. For van code "ABCD" and code
				// {0xCF, 0x01}, the header becomes A B C D R D 0xCF 0x01.
				prefixResult[4] = (byte)0x52;//R
				prefixResult[5] = (byte)0x44;//D

				Charset Charset = java.nio.charset.Charset.forName("euc-kr");
				m_2.e(Charset, "forName(\"euc-kr\")");
				byte[] postfixResult2 = "IC READING ERROR!  M/S CARD로 읽혀주세요".getBytes(Charset);
				m_2.e(postfixResult2, "getBytes(...)");
				messageResult = ArraysKt.plus(prefixResult, postfixResult2);

			} else if (Byte.toUnsignedInt(code[0]) == 0xD0) {
				Charset Charset = java.nio.charset.Charset.forName("euc-kr");
				m_2.e(Charset, "forName (\"euc-kr\")");
				byte[] postfixResult2 = "서명값이 존재하지 않음".getBytes(Charset);
				m_2.e(postfixResult2, "getBytes(...)");
				messageResult = ArraysKt.plus(prefixResult, postfixResult2);

			} else if (Byte.toUnsignedInt(code[0]) == 0xD1 || Byte.toUnsignedInt(code[0]) == 0xD2) {
				// Codes 0xD1 and 0xD2 share this one text. Their outputs still differ through
				// header byte 6 and through the hex text in brackets.
				Charset Charset = java.nio.charset.Charset.forName("euc-kr");
				m_2.e(Charset, "forName(\"euc-kr\")");
				byte[] postfixResult2 = "KEY DOWNLOAD 요망".getBytes(Charset);
				m_2.e(postfixResult2, "getBytes(...)");
				messageResult = ArraysKt.plus(prefixResult, postfixResult2);
				
			} else if (Byte.toUnsignedInt(code[0]) == 0xE1) {
				Charset Charset = java.nio.charset.Charset.forName("euc-kr");
				m_2.e(Charset, "forName (\"euc-kr\")");
				byte[] postfixResult2 = "MSR 동작 오류".getBytes(Charset);
				m_2.e(postfixResult2, "getBytes(...)");
				messageResult = ArraysKt.plus(prefixResult, postfixResult2);
				
			} else if (Byte.toUnsignedInt(code[0]) == 0xE2) {
				Charset Charset = java.nio.charset.Charset.forName("euc-kr");
				m_2.e(Charset, "forName (\"euc-kr\")");
				byte[] postfixResult2 = "IFM 동작 오류".getBytes(Charset);
				m_2.e(postfixResult2, "getBytes(...)");
				messageResult = ArraysKt.plus(prefixResult, postfixResult2);
				
			} else if (Byte.toUnsignedInt(code[0]) == 0xE4) {
				Charset Charset = java.nio.charset.Charset.forName("euc-kr");
				m_2.e(Charset, "forName (\"euc-kr\")");
				byte[] postfixResult2 = "PMF 검증 오류".getBytes(Charset);
				m_2.e(postfixResult2, "getBytes(...)");
				messageResult = ArraysKt.plus(prefixResult, postfixResult2);
				
			} else if (Byte.toUnsignedInt(code[0]) == 0xE6) {
				Charset Charset = java.nio.charset.Charset.forName("euc-kr");
				m_2.e(Charset, "forName(\"euc-kr\")");
				// This text already names its code, and the same byte also appears again in the
				// bracketed hex suffix added after the chain.
				byte[] postfixResult2 = "SAFEKEY KEY / PMK 불일치(0xE6)".getBytes(Charset);
				m_2.e(postfixResult2, "getBytes(...)");
				messageResult = ArraysKt.plus(prefixResult, postfixResult2);
				
			} else if (Byte.toUnsignedInt(code[0]) == 0xE8) {
				// Same 'R'/'D' overwrite as code 0xCF; it must stay ahead of the ArraysKt.plus call that
				// attaches this branch's text.
				prefixResult[4] = (byte)0x52;//R
				prefixResult[5] = (byte)0x44;//D

				Charset Charset = java.nio.charset.Charset.forName("euc-kr");
				m_2.e(Charset, "forName (\"euc-kr\")");
				byte[] postfixResult2 = "IC CARD로 읽혀주세요".getBytes(Charset);
				m_2.e(postfixResult2, "getBytes(...)");
				messageResult = ArraysKt.plus(prefixResult, postfixResult2);
				
			} else if (Byte.toUnsignedInt(code[0]) == 0xE9) {
				Charset Charset = java.nio.charset.Charset.forName("euc-kr");
				m_2.e(Charset, "forName (\"euc-kr\")");
				byte[] postfixResult2 = "FALLBACK 거래 아님".getBytes(Charset);
				m_2.e(postfixResult2, "getBytes(...)");
				messageResult = ArraysKt.plus(prefixResult, postfixResult2);
				
			} else if (Byte.toUnsignedInt(code[0]) == 0xEC) {
				Charset Charset = java.nio.charset.Charset.forName("euc-kr");
				m_2.e(Charset, "forName (\"euc-kr\")");
				byte[] postfixResult2 = "SAFECARD KEY일련번호 없음".getBytes(Charset);
				m_2.e(postfixResult2, "getBytes(...)");
				messageResult = ArraysKt.plus(prefixResult, postfixResult2);
				
			} else if (Byte.toUnsignedInt(code[0]) == 0xEE) {
				Charset Charset = java.nio.charset.Charset.forName("euc-kr");
				m_2.e(Charset, "forName (\"euc-kr\")");
				byte[] postfixResult2 = "다른 APPLICATION CARD".getBytes(Charset);
				m_2.e(postfixResult2, "getBytes(...)");
				messageResult = ArraysKt.plus(prefixResult, postfixResult2);
				
			} else if (Byte.toUnsignedInt(code[0]) == 0xF2) {
				Charset Charset = java.nio.charset.Charset.forName("euc-kr");
				m_2.e(Charset, "forName (\"euc-kr\")");
				byte[] postfixResult2 = "CARD READING TIMEOUT".getBytes(Charset);
				m_2.e(postfixResult2, "getBytes(...)");
				messageResult = ArraysKt.plus(prefixResult, postfixResult2);
				
			} else if (Byte.toUnsignedInt(code[0]) == 0xF3) {
				Charset Charset = java.nio.charset.Charset.forName("euc-kr");
				m_2.e(Charset, "forName (\"euc-kr\")");
				byte[] postfixResult2 = "여러장의 카드가 입력됨".getBytes(Charset);
				m_2.e(postfixResult2, "getBytes(...)");
				messageResult = ArraysKt.plus(prefixResult, postfixResult2);
				
			} else if (Byte.toUnsignedInt(code[0]) == 0xF5) {
				Charset Charset = java.nio.charset.Charset.forName("euc-kr");
				m_2.e(Charset, "forName (\"euc-kr\")");
				byte[] postfixResult2 = "지원되지않는 카드".getBytes(Charset);
				m_2.e(postfixResult2, "getBytes(...)");
				messageResult = ArraysKt.plus(prefixResult, postfixResult2);
				
			} else if (Byte.toUnsignedInt(code[0]) == 0xF8) {
				Charset Charset = java.nio.charset.Charset.forName("euc-kr");
				m_2.e(Charset, "forName (\"euc-kr\")");
				byte[] postfixResult2 = "요청 MESSAGE의 DATA 오류".getBytes(Charset);
				m_2.e(postfixResult2, "getBytes(...)");
				messageResult = ArraysKt.plus(prefixResult, postfixResult2);
				
			} else if (Byte.toUnsignedInt(code[0]) == 0xF9) {
				Charset Charset = java.nio.charset.Charset.forName("euc-kr");
				m_2.e(Charset, "forName (\"euc-kr\")");
				byte[] postfixResult2 = "등록된 PAYON SAM과 서로 상이".getBytes(Charset);
				m_2.e(postfixResult2, "getBytes(...)");
				messageResult = ArraysKt.plus(prefixResult, postfixResult2);
				
			} else if (Byte.toUnsignedInt(code[0]) == 0xFA) {
				Charset Charset = java.nio.charset.Charset.forName("euc-kr");
				m_2.e(Charset, "forName (\"euc-kr\")");
				byte[] postfixResult2 = "READER 인증 오류".getBytes(Charset);
				m_2.e(postfixResult2, "getBytes(...)");
				messageResult = ArraysKt.plus(prefixResult, postfixResult2);
				
			} else if (Byte.toUnsignedInt(code[0]) == 0xFB) {
				// The third case that rewrites header indices 4 and 5 to 'R' and 'D'. As with
				// 0xCF, these writes land on the "DC" pair only when the van code is 4 bytes long.
				prefixResult[4] = (byte)0x52;//R
				prefixResult[5] = (byte)0x44;//D

				Charset Charset = java.nio.charset.Charset.forName("euc-kr");
				m_2.e(Charset, "forName(\"euc-kr\")");
				byte[] postfixResult2 = "READER인증 중 잠시만 기다려 주세요.".getBytes(Charset);
				m_2.e(postfixResult2, "getBytes(...)");
				messageResult = ArraysKt.plus(prefixResult, postfixResult2);
				
			} else if (Byte.toUnsignedInt(code[0]) == 0xFC) {
				Charset Charset = java.nio.charset.Charset.forName("euc-kr");
				m_2.e(Charset, "forName (\"euc-kr\")");
				byte[] postfixResult2 = "다운로드 프로그램 무결성 훼손".getBytes(Charset);
				m_2.e(postfixResult2, "getBytes(...)");
				messageResult = ArraysKt.plus(prefixResult, postfixResult2);
				
			} else if (Byte.toUnsignedInt(code[0]) == 0xFF) {
				Charset Charset = java.nio.charset.Charset.forName("euc-kr");
				m_2.e(Charset, "forName (\"euc-kr\")");
				byte[] postfixResult2 = "CARD READ 실패! 다른 카드를 사용해 주세요".getBytes(Charset);
				m_2.e(postfixResult2, "getBytes(...)");
				messageResult = ArraysKt.plus(prefixResult, postfixResult2);
				
			} else {
				// Reached for any code[0] not listed above, such as 0x00, 0x46 or 0xA2. The header
				// is left as built and the fallback text is attached, so an unlisted code still
				// yields a full message rather than an exception.
				Charset Charset = java.nio.charset.Charset.forName("euc-kr");
				m_2.e(Charset, "forName (\"euc-kr\")");
				byte[] postfixResult2 = "UNKOWN ERROR".getBytes(Charset);
				m_2.e(postfixResult2, "getBytes(...)");
				messageResult = ArraysKt.plus(prefixResult, postfixResult2);
			}

			// Only code[0] goes into the bracketed suffix; code[1] appears in the output only as
			// header byte 7.
			byte[] subData2 = { code[0] };
			Charset Charset = java.nio.charset.Charset.forName("euc-kr");
			m_2.e(Charset, "forName (\"euc-kr\")");
			// The suffix is built as "[" + toHex(code[0]) + "]" and is appended after whichever
			// text the branch chain chose.
			byte[] postfix1 = "[".getBytes(Charset);
			m_2.e(postfix1, "getBytes(...)");
			// From here on prefixResult holds the running output. The header-only array it held
			// before is no longer referenced.
			prefixResult = ArraysKt.plus(messageResult, postfix1);
			// The bracket content is whatever Crypto.Companion.toHex returns for this one-byte
			// array; its exact form is set there and not here.
			String StringData = Crypto.Companion.toHex(subData2);
			Charset Charset2 = java.nio.charset.Charset.forName("euc-kr");
			m_2.e(Charset2, "forName (\"euc-kr\")");
			// The toHex result is encoded with euc-kr like the rest of the text, not with
			// UTF-8 like vanCode.
			byte[] postfix3 = StringData.getBytes(Charset2);
			m_2.e(postfix3, "getBytes(...)");
			// After this append the array holds the header, the text, "[" and the hex text, so
			// only the closing bracket remains.
			prefixResult = ArraysKt.plus(prefixResult, postfix3);

			// Looked up once more for the closing bracket. A single ASCII bracket encodes to the
			// same one byte under euc-kr as under UTF-8.
			Charset Charset3 = java.nio.charset.Charset.forName("euc-kr");
			m_2.e(Charset3, "forName (\"euc-kr\")");
			byte[] postfixResult = "]".getBytes(Charset3);
			m_2.e(postfixResult, "getBytes(...)");

			// The final length is the van code's UTF-8 byte count + 4 + text bytes + 1 + hex text
			// bytes + 1. For van code "ABCD" and code {0x41, 0x00} that is 8 + 19 + 2 plus the
			// length of the hex text.
			prefixResult = ArraysKt.plus(prefixResult, postfixResult);
			// The returned array is newly built by ArraysKt.plus, so a caller can change it
			// without affecting later calls or the shared instance.
			return prefixResult;
		}
	}
}
