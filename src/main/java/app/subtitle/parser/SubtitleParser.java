package app.subtitle.parser;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads the subtitle formats the player looks for (SRT, SSA/ASS, SCC, EBU STL, TTML, MicroDVD TXT
 * and SAMI) into a ParseContext, choosing the format by the file's extension. Cue text is simple
 * HTML with "<br />" line breaks.
 */
public class SubtitleParser {
	static final Pattern SRT_TIME = Pattern.compile(
			"(\\d+):(\\d{1,2}):(\\d{1,2})[,.](\\d{1,3})\\s*-->\\s*(\\d+):(\\d{1,2}):(\\d{1,2})[,.](\\d{1,3})");
	static final Pattern SMI_SYNC = Pattern.compile("<sync[^>]*?start\\s*=\\s*\"?(\\d+)[^>]*>", Pattern.CASE_INSENSITIVE);
	static final Pattern MICRO_DVD = Pattern.compile("^\\{(\\d+)\\}\\{(\\d*)\\}(.*)$");
	static final Pattern SCC_LINE = Pattern.compile("^(\\d+:\\d+:\\d+[:;]\\d+)\\s+(.*)$");
	static final Pattern CLOCK = Pattern.compile("(\\d+):(\\d{2}):(\\d{2})(?:([.:])(\\d+))?");
	static final Pattern OFFSET = Pattern.compile("([\\d.]+)(h|ms|m|s|f)");
	/** Cues left open at the end of a SCC or SAMI file stay this long. */
	static final int LAST_CUE_MS = 4000;
	static final String SCC_SPECIAL = "®°½¿™¢£♪à èâêîôû";

	public static ParseContext parse(String fileName, byte[] data) throws Exception {
		String ext = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.US);
		if (ext.equals("stl")) {
			return parseEbuStl(data);
		}
		String text = decode(data);
		switch (ext) {
			case "ssa":
			case "ass":
				return parseAss(text);
			case "smi":
			case "sami":
				return parseSmi(text);
			case "ttml":
			case "dfxp":
			case "xml":
				return parseTtml(data);
			case "scc":
				return parseScc(text);
			case "txt":
			case "sub":
				return text.contains("-->") ? parseSrt(text) : parseMicroDvd(text);
			default:
				return parseSrt(text);
		}
	}

	/**
	 * The text of every cue shown at the given time, oldest first; "" when none is.
	 */
	public static String textAt(ParseContext context, long ms) {
		String text = "";
		int looked = 0;
		for (Cue cue : context.entries.headMap((int) Math.min(ms, Integer.MAX_VALUE), true).descendingMap().values()) {
			if (cue.end.millis > ms)
				text = text.isEmpty() ? cue.content : cue.content + "<br />" + text;
			// Cues overlap only a few at a time, so older ones are not searched.
			if (++looked == 8)
				break;
		}
		return text;
	}

	static String decode(byte[] d) {
		if (d.length >= 3 && d[0] == (byte) 0xEF && d[1] == (byte) 0xBB && d[2] == (byte) 0xBF)
			return new String(d, 3, d.length - 3, StandardCharsets.UTF_8);
		if (d.length >= 2 && d[0] == (byte) 0xFF && d[1] == (byte) 0xFE)
			return new String(d, 2, d.length - 2, StandardCharsets.UTF_16LE);
		if (d.length >= 2 && d[0] == (byte) 0xFE && d[1] == (byte) 0xFF)
			return new String(d, 2, d.length - 2, StandardCharsets.UTF_16BE);
		try {
			return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(d)).toString();
		} catch (CharacterCodingException e) {
			return new String(d, Charset.forName("windows-1252"));
		}
	}

	static Timestamp ms(long millis) {
		return new Timestamp("ms", String.valueOf(millis));
	}

	static String html(String text) {
		return text.trim().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replaceAll("\\s*\n\\s*", "<br />");
	}

	/** Adds the cue under its start time, moved on by a millisecond while that key is taken. */
	static void add(ParseContext context, Cue cue) {
		if (cue == null || cue.content.isEmpty())
			return;
		int key = cue.start.millis;
		while (context.entries.containsKey(key))
			key++;
		context.entries.put(key, cue);
	}

	static ParseContext parseSrt(String text) {
		ParseContext context = new ParseContext();
		String[] lines = text.split("\r?\n|\r");
		Cue cue = null;
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i].trim();
			Matcher m = SRT_TIME.matcher(line);
			if (m.find()) {
				add(context, cue);
				cue = new Cue();
				cue.start = new Timestamp("hh:mm:ss,ms", srtTime(m, 1));
				cue.end = new Timestamp("hh:mm:ss,ms", srtTime(m, 5));
			} else if (cue != null && !line.isEmpty()
					&& !(line.matches("\\d+") && i + 1 < lines.length && SRT_TIME.matcher(lines[i + 1]).find())) {
				// SRT text may carry its own <i>, <b> and <font> tags, so it is kept as HTML.
				cue.content = cue.content.isEmpty() ? line : cue.content + "<br />" + line;
			}
		}
		add(context, cue);
		return context;
	}

	static String srtTime(Matcher m, int group) {
		String ms = (m.group(group + 3) + "00").substring(0, 3);
		return String.format(Locale.US, "%02d:%02d:%02d,%s", Integer.parseInt(m.group(group)),
				Integer.parseInt(m.group(group + 1)), Integer.parseInt(m.group(group + 2)), ms);
	}

	static ParseContext parseAss(String text) {
		ParseContext context = new ParseContext();
		String section = "";
		String styleFormat = null, eventFormat = null;
		for (String raw : text.split("\r?\n|\r")) {
			String line = raw.trim();
			int colon = line.indexOf(':');
			if (line.startsWith("[")) {
				section = line.toLowerCase(Locale.US);
			} else if (colon > 0) {
				String key = line.substring(0, colon).trim();
				String value = line.substring(colon + 1).trim();
				if (key.equalsIgnoreCase("Format")) {
					String format = "," + value.toLowerCase(Locale.US).replace(" ", "") + ",";
					if (section.contains("styles"))
						styleFormat = format;
					else if (section.contains("events"))
						eventFormat = format;
				} else if (key.equalsIgnoreCase("Style") && styleFormat != null) {
					String name = field(styleFormat, value, "name").trim();
					context.stylesByName.put(name, new Style(name));
				} else if (key.equalsIgnoreCase("Dialogue") && eventFormat != null) {
					Cue cue = new Cue();
					cue.start = new Timestamp("h:mm:ss.cs", field(eventFormat, value, "start").trim());
					cue.end = new Timestamp("h:mm:ss.cs", field(eventFormat, value, "end").trim());
					cue.style = context.stylesByName.get(field(eventFormat, value, "style").trim().replace("*", ""));
					// Override blocks such as {\i1} are dropped; \N and \n break lines, \h is a hard space.
					String body = field(eventFormat, value, "text").replaceAll("\\{[^}]*\\}", "")
							.replace("\\N", "\n").replace("\\n", "\n").replace("\\h", " ");
					cue.content = html(body);
					add(context, cue);
				}
			}
		}
		return context;
	}

	/** The named field of a comma separated line; the last field (the text) may hold commas. */
	static String field(String format, String value, String name) {
		String[] names = format.substring(1).split(",");
		String[] parts = value.split(",", names.length);
		for (int i = 0; i < names.length && i < parts.length; i++)
			if (names[i].equals(name))
				return parts[i];
		return "";
	}

	static ParseContext parseSmi(String text) {
		ParseContext context = new ParseContext();
		Matcher m = SMI_SYNC.matcher(text);
		Cue open = null;
		int bodyStart = -1;
		while (true) {
			boolean found = m.find();
			int at = found ? m.start() : text.length();
			if (open != null) {
				String body = text.substring(bodyStart, at).replaceAll("(?i)</?(body|sami)[^>]*>", "");
				body = body.replaceAll("\\s+", " ").replaceAll("(?i)<br\\s*/?>", "\n")
						.replaceAll("(?i)<(?!/?(i|b|u|font)\\b)[^>]*>", "").replace("&nbsp;", " ");
				open.end = found ? ms(Integer.parseInt(m.group(1))) : ms(open.start.millis + LAST_CUE_MS);
				open.content = body.trim().replaceAll("\\s*\n\\s*", "<br />");
				// A sync holding only &nbsp; clears the screen and adds no cue.
				if (!open.content.replaceAll("<[^>]*>", "").trim().isEmpty())
					add(context, open);
			}
			if (!found)
				return context;
			open = new Cue();
			open.start = ms(Integer.parseInt(m.group(1)));
			bodyStart = m.end();
		}
	}

	static ParseContext parseMicroDvd(String text) {
		ParseContext context = new ParseContext();
		float fps = 23.976f;
		for (String line : text.split("\r?\n|\r")) {
			Matcher m = MICRO_DVD.matcher(line.trim());
			if (!m.matches())
				continue;
			int startFrame = Integer.parseInt(m.group(1));
			String body = m.group(3).replaceAll("\\{[^}]*\\}", "");
			// A first line such as {1}{1}25 gives the frame rate instead of a cue.
			if (context.entries.isEmpty() && startFrame <= 1 && body.trim().matches("\\d+(\\.\\d+)?")) {
				fps = Float.parseFloat(body.trim());
				continue;
			}
			Cue cue = new Cue();
			cue.start = ms((long) (startFrame * 1000 / fps));
			cue.end = m.group(2).isEmpty() ? ms(cue.start.millis + LAST_CUE_MS)
					: ms((long) (Integer.parseInt(m.group(2)) * 1000 / fps));
			cue.content = html(body.replace('|', '\n'));
			add(context, cue);
		}
		return context;
	}

	/**
	 * Scenarist SCC: CEA-608 byte pairs at 29.97 frames a second. Pop-on captions show at End Of
	 * Caption; in roll-up and paint-on modes each carriage return shows the line written so far.
	 * Erase Displayed Memory ends what is shown.
	 */
	static ParseContext parseScc(String text) {
		ParseContext context = new ParseContext();
		StringBuilder buffer = new StringBuilder();
		Cue shown = null;
		boolean popOn = true;
		int lastCode = -1;
		for (String line : text.split("\r?\n|\r")) {
			Matcher m = SCC_LINE.matcher(line.trim());
			if (!m.matches())
				continue;
			Timestamp time = new Timestamp("h:m:s:f/fps", m.group(1).replace(';', ':') + "/29.97");
			for (String word : m.group(2).trim().split("\\s+")) {
				int w = Integer.parseInt(word, 16);
				int b1 = (w >> 8) & 0x7f, b2 = w & 0x7f;
				if (b1 < 0x10 || b1 > 0x1f) {
					lastCode = -1;
					appendScc(buffer, b1);
					appendScc(buffer, b2);
					continue;
				}
				// Control codes are sent twice; the copy is skipped. Channel 2 codes map to channel 1.
				if ((w & 0x7f7f) == lastCode) {
					lastCode = -1;
					continue;
				}
				lastCode = w & 0x7f7f;
				int code = b1 & 0x17;
				if ((code == 0x14 || code == 0x15) && b2 >= 0x20 && b2 <= 0x2f) {
					if (b2 == 0x20) {
						popOn = true;
					} else if (b2 == 0x25 || b2 == 0x26 || b2 == 0x27 || b2 == 0x29) {
						popOn = false;
					} else if (b2 == 0x2c) {
						shown = endScc(context, shown, time);
					} else if (b2 == 0x2e) {
						buffer.setLength(0);
					} else if (b2 == 0x2f || (b2 == 0x2d && !popOn)) {
						shown = endScc(context, shown, time);
						if (buffer.toString().trim().length() > 0) {
							shown = new Cue();
							shown.start = time;
							shown.content = html(buffer.toString());
						}
						buffer.setLength(0);
					}
				} else if (code == 0x11 && b2 >= 0x30 && b2 <= 0x3f) {
					buffer.append(SCC_SPECIAL.charAt(b2 - 0x30));
				} else if (b2 >= 0x40 && buffer.length() > 0 && buffer.charAt(buffer.length() - 1) != '\n') {
					// A preamble address code starts a new row.
					buffer.append('\n');
				} else if (code == 0x11 && b2 < 0x30 && buffer.length() > 0) {
					// Mid-row codes take up one space.
					buffer.append(' ');
				}
			}
		}
		if (shown != null) {
			endScc(context, shown, ms(shown.start.millis + LAST_CUE_MS));
		}
		return context;
	}

	static Cue endScc(ParseContext context, Cue shown, Timestamp time) {
		if (shown != null) {
			shown.end = time;
			add(context, shown);
		}
		return null;
	}

	static void appendScc(StringBuilder buffer, int b) {
		if (b < 0x20)
			return;
		int i = "*\\^_`{|}~\u007f".indexOf(b);
		buffer.append(i < 0 ? (char) b : "áéíóúç÷Ññ█".charAt(i));
	}

	/**
	 * EBU STL (Tech 3264): a 1024-byte header whose disk format code gives the frame rate, then
	 * 128-byte text blocks with in and out time codes. Extension blocks continue the text of their
	 * subtitle until the block marked last (0xFF); 0x8A breaks lines.
	 */
	static ParseContext parseEbuStl(byte[] d) {
		ParseContext context = new ParseContext();
		float fps = Float.parseFloat(new String(d, 6, 2, StandardCharsets.ISO_8859_1));
		Cue cue = null;
		StringBuilder text = new StringBuilder();
		for (int off = 1024; off + 128 <= d.length; off += 128) {
			int ebn = d[off + 3] & 0xff;
			// User data blocks and comments hold no subtitle text.
			if ((ebn >= 0xf0 && ebn <= 0xfe) || d[off + 15] == 1)
				continue;
			if (cue == null) {
				cue = new Cue();
				cue.start = stlTime(d, off + 5, fps);
				cue.end = stlTime(d, off + 9, fps);
				text.setLength(0);
			}
			for (int i = off + 16; i < off + 128; i++) {
				int b = d[i] & 0xff;
				if (b == 0x8f)
					break;
				if (b == 0x8a)
					text.append('\n');
				else if ((b >= 0x20 && b < 0x7f) || b >= 0xa0)
					text.append((char) b);
			}
			if (ebn == 0xff) {
				cue.content = html(text.toString());
				add(context, cue);
				cue = null;
			}
		}
		return context;
	}

	static Timestamp stlTime(byte[] d, int at, float fps) {
		return new Timestamp("h:m:s:f/fps", d[at] + ":" + d[at + 1] + ":" + d[at + 2] + ":" + d[at + 3] + "/" + fps);
	}

	/** TTML: each p element with begin and end (or dur) is a cue; styles come from style elements. */
	static ParseContext parseTtml(byte[] data) throws Exception {
		ParseContext context = new ParseContext();
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Element root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(data)).getDocumentElement();
		String rate = root.getAttributeNS("http://www.w3.org/ns/ttml#parameter", "frameRate");
		float fps = rate.isEmpty() ? 30f : Float.parseFloat(rate);
		NodeList styles = root.getElementsByTagNameNS("*", "style");
		for (int i = 0; i < styles.getLength(); i++) {
			String id = ((Element) styles.item(i)).getAttributeNS("http://www.w3.org/XML/1998/namespace", "id");
			if (!id.isEmpty())
				context.stylesByName.put(id, new Style(id));
		}
		NodeList ps = root.getElementsByTagNameNS("*", "p");
		for (int i = 0; i < ps.getLength(); i++) {
			Element p = (Element) ps.item(i);
			if (p.getAttribute("begin").isEmpty())
				continue;
			Cue cue = new Cue();
			cue.start = ms(ttmlTime(p.getAttribute("begin"), fps));
			cue.end = p.getAttribute("end").isEmpty()
					? ms(cue.start.millis + ttmlTime(p.getAttribute("dur"), fps))
					: ms(ttmlTime(p.getAttribute("end"), fps));
			cue.style = context.stylesByName.get(p.getAttribute("style"));
			StringBuilder text = new StringBuilder();
			ttmlText(p, text);
			cue.content = html(text.toString());
			add(context, cue);
		}
		return context;
	}

	static void ttmlText(Node node, StringBuilder text) {
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.TEXT_NODE)
				text.append(child.getNodeValue().replaceAll("\\s+", " "));
			else if ("br".equals(child.getLocalName()))
				text.append('\n');
			else
				ttmlText(child, text);
		}
	}

	/** Clock times (h:mm:ss.fraction or h:mm:ss:frames) and offsets such as 1.5s, 200ms or 12f. */
	static long ttmlTime(String value, float fps) {
		Matcher m = CLOCK.matcher(value.trim());
		if (m.matches()) {
			long t = Long.parseLong(m.group(1)) * 3600000 + Long.parseLong(m.group(2)) * 60000
					+ Long.parseLong(m.group(3)) * 1000;
			if (".".equals(m.group(4)))
				t += Math.round(Double.parseDouble("0." + m.group(5)) * 1000);
			else if (":".equals(m.group(4)))
				t += Math.round(Long.parseLong(m.group(5)) * 1000 / fps);
			return t;
		}
		m = OFFSET.matcher(value.trim());
		if (!m.matches())
			return 0;
		double n = Double.parseDouble(m.group(1));
		String unit = m.group(2);
		double scale = unit.equals("h") ? 3600000 : unit.equals("m") ? 60000 : unit.equals("s") ? 1000
				: unit.equals("f") ? 1000 / fps : 1;
		return Math.round(n * scale);
	}
}
