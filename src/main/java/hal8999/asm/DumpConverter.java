/*
 * Converts a hex memory-dump listing, read line by line, into byte values stored at their
 * addresses in codes, and returns a reformatted listing with checksum notes and a summary. Data
 * rows are written into codes and echoed, and each row's trailing checksum is tested against four
 * candidate algorithms until exactly one matches, after which that candidate alone is checked. Sum
 * rows check the column totals gathered since the previous sum row, and address header lines build
 * a column heading. The first data or sum row fixes the row width and the number of checksum
 * digits. Read and parse errors become AppException carrying the line number and text.
 */
package hal8999.asm;

import hal8999.editor.AppException;
import hal8999.editor.AppUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.StringTokenizer;

public final class DumpConverter
{
	//Checksum Algorithm Names
	private static final String[] checksumNames =
	{
		"unknown",
		"I/O",
		"ASCII",
		"RAM",
		"-ASCII"
	};

	/**
	 * Always throws; the AppException handler in convertDump adds the current line number and
	 * text.
	 */
	private static void fail(String msg) throws AppException
	{
		throw new AppException("Dmp2Obj", msg);
	}

	/**
	 * codes is indexed by absolute address and must cover every address a row writes; it is first
	 * filled with -1, so addresses no row touches stay -1.
	 */
	public static String convertDump(int[] codes, BufferedReader reader) throws AppException
	{
		int lineNo = 0;

		String line = "";

		Arrays.fill(codes, -1);

		try {
			String delimiter = "\n";

			String command;
			StringTokenizer tokenizer;
			String token;
			// the listing and summary, returned to the caller
			final StringBuffer text = new StringBuffer();

			// startAddress keeps the first row's address for the summary range; address stays -1
			// until the first data row is read.
			int startAddress = -1;
			int address = -1;

			// Data bytes per row, fixed by the first row read
			int dataCount = -1;

			// At most 16 data bytes plus the row checksum, hence 17 slots.
			int[] buf = new int[17];
			int[] sum = new int[4];			// Checksum candidates, one per algorithm
			// Counts row checksum mismatches per candidate, for the H SUM line.
			int[] sumErrors = new int[4];

			String heading = null;
			String separator = null;
			// Becomes true at the first sum row; it enables vertical checks and the check for a
			// final block with no sum row.
			boolean hasDefaultSum = false;

			// Counts bytes since the last sum row; only tested for being above zero at the end.
			int dataRead = 0;

			// rawSum[k][j] totals column j since the last sum row for candidate k, with column
			// dataCount holding the checksum column. Rows 0 to 2 add and row 3 subtracts.
			// verifyError counts failed vertical checks.
			int[][] rawSum = new int[4][17];
			int[] verifyError = new int[4];

			// Detected checksum algorithm, -1 while unknown
			int sumKind = -1;
			int sumDigits = 1;
			int sumBitMask = 255;

			String hexSum = "FF";
			// -1 means undecided. 0 means a sum row's checksum must equal its horizontal sum, and
			// mismatches count as errors. 1 means that checksum holds the checksum-column total
			// instead, so mismatches are not reported.
			int correctSum = -1;


				// The outer loop ends only at end of input; the inner loop ends only on an address
				// header line, which then emits the heading.
				readLoop:
				while(true)
				{
					while(true)
					{
						do
						{
							if ((line = reader.readLine()) == null)
								break readLoop;

							++lineNo;
						}
						while(line.length() == 0);

						// Lines starting with - are skipped, as are lines whose first token starts
						// with //.
						if (!line.startsWith("-"))
						{
							tokenizer = new StringTokenizer(line, " ");
							if (tokenizer.hasMoreTokens())
							{
								command = tokenizer.nextToken();
								if (!command.startsWith("//"))
								{
									command = command.toLowerCase();
									// The break leaves the tokenizer just past the command, so the
									// heading code reads the rest of this line.
									if (command.equals("add") || command.equals("addr") || command.equals("adrs"))
										break;

									if (!command.startsWith("sum"))
									{
										// Only the first data row's address is parsed. Each later
										// row is placed dataCount bytes after the previous one,
										// whatever its first token says, wrapping at 16 bits
										// because + binds tighter than &.
										if (address == -1)
										{
											startAddress = address = Integer.parseInt(command, 16) & 0xffff;
										}
										else
										{
											address = address + dataCount & 0xffff;
										}

										text.append("" + AppUtil.toHexBytes(address, 2) + " :");

										int writeAddress = address;

										int tokenCount = 0;
										// Single-character tokens such as a lone colon are
										// skipped, and a leading : or - is stripped, so ":3F"
										// reads as 3F.
										while(tokenizer.hasMoreTokens())
										{
											token = tokenizer.nextToken();
											if (token.startsWith("//"))
												break;

											if (token.length() != 1)
											{
												if (token.startsWith(":") || token.startsWith("-"))
												{
													token = token.substring(1);
												}

												// An 18th value fails here before it can be written
												// past buf.
												if (tokenCount == 17)
												{
													fail("Illegal Format");
												}

												buf[tokenCount++] = Integer.parseInt(token, 16);
												hexSum = token;
											}
										}

										// The last token is the checksum, so dataCount is one less
										// than the token count. Its digit count sets the mask: a
										// three-digit checksum gives (1 << 12) - 1 = 0xFFF.
										if (dataCount == -1)
										{
											dataCount = tokenCount - 1;
											if (dataCount <= 0)
											{
												fail("Illegal Format");
											}

											sumDigits = hexSum.length();
											sumBitMask = (1 << (sumDigits << 2)) - 1;
										}
										else if (tokenCount - 1 != dataCount)
										{
											fail("Illegal Format");
										}

										// Candidates: 0 is the plain byte sum, 1 adds both address
										// bytes, 2 adds only the low address byte, and 3 is the
										// negation of 1.
										sum[0] = 0;
										sum[1] = (address & 255) + (address >>> 8);
										sum[2] = address & 255;
										sum[3] = -sum[1];

										for(int j = 0; j < dataCount; ++j)
										{
											// Each byte is cut to 8 bits and written at
											// consecutive addresses from the row's address.
											int value = buf[j] &= 255;
											text.append(" ").append(AppUtil.toHexBytes(value, 1));

											codes[writeAddress++] = value;

											sum[0] += value;
											sum[1] += value;
											sum[2] += value;

											// Column totals kept for the vertical check at the
											// next sum row.
											rawSum[0][j] += value;
											rawSum[1][j] += value;
											rawSum[2][j] += value;
											rawSum[3][j] -= value;

											++dataRead;
										}

										sum[3] = -sum[1];

										text.append(" : ").append(AppUtil.toHexDigits(buf[dataCount], sumDigits));
										// The checksum column is totalled unmasked, like the data
										// columns.
										int rowSum = buf[dataCount];
										rawSum[0][dataCount] += rowSum;
										rawSum[1][dataCount] += rowSum;
										rawSum[2][dataCount] += rowSum;
										rawSum[3][dataCount] -= rowSum;

										buf[dataCount] &= sumBitMask;
										if (sumKind != -1)
										{
											sum[sumKind] &= sumBitMask;
										}
										else
										{
											// Example: a row at 1000 with 01 02 and checksum 03
											// gives sum0 = 3, sum1 = 0x10 + 0 + 3 = 0x13, sum2 = 3
											// and sum3 = 0xED after masking. Candidates 0 and 2
											// both match, so the algorithm stays unknown for a
											// later row to decide.
											int matches = 0;

											for(int j = 0; j < sum.length; ++j)
											{
												sum[j] &= sumBitMask;
												if (sum[j] == buf[dataCount])
												{
													sumKind = j;
													++matches;
												}
											}

											if (matches > 1)
											{
												sumKind = -1;
											}
										}

										// While the algorithm is unknown, all four candidates are
										// listed and each mismatching one is charged an error.
										// Once it is known, only a mismatch is noted, with the
										// expected sum and the row address.
										if (sumKind == -1)
										{
											text.append(" //");

											for(int j = 0; j < sum.length; ++j)
											{
												text.append(" ").append(AppUtil.toHexDigits(sum[j], sumDigits));
												if (sum[j] != buf[dataCount])
												{
													++sumErrors[j];
												}
											}
										}
										else if (sum[sumKind] != buf[dataCount])
										{
											text.append(" // ").append(AppUtil.toHexDigits(sum[sumKind], sumDigits));
											text.append(" : ").append(AppUtil.toHexBytes(address, 2));
											++sumErrors[sumKind];
										}

										text.append(delimiter);
									}
									else
									{
										// Sum rows are parsed like data rows; the leading sum
										// token is the command and is not stored in buf.
										hasDefaultSum = true;

										int tokenCount = 0;
										while(tokenizer.hasMoreTokens())
										{
											token = tokenizer.nextToken();
											if (token.length() != 1)
											{
												if (token.startsWith("//"))
													break;

												if (token.startsWith(":") || token.startsWith("-"))
												{
													token = token.substring(1);
												}

												if (tokenCount == 17)
												{
													fail("Illegal Format");
												}

												buf[tokenCount++] = Integer.parseInt(token, 16);
												hexSum = token;
											}
										}

										if (dataCount == -1)
										{
											dataCount = tokenCount - 1;
											if (dataCount <= 0)
											{
												fail("Illegal Format");
											}

											sumDigits = hexSum.length();
											sumBitMask = (1 << (sumDigits << 2)) - 1;
										}
										else if (tokenCount - 1 != dataCount)
										{
											fail("Illegal Format");
										}

										// Built here only if no header line came first. For 8
										// bytes and 2 digits it is 6 + 24 + 3 + 2 = 35 dashes, the
										// width of a data row.
										if (separator == null)
										{
											separator = AppUtil.repeatChar('-', 6 + 3 * dataCount + 3 + sumDigits) + "\n";
										}

										text.append(separator);
										text.append("Sum  :");
										// The horizontal sum of a sum row has no address term.
										sum[0] = 0;
										sum[1] = 0;
										sum[2] = 0;
										sum[3] = 0;

										for(int j = 0; j < dataCount; ++j)
										{
											int value = buf[j] &= 255;
											text.append(" ").append(AppUtil.toHexBytes(value, 1));
											sum[0] += value;
											sum[1] += value;
											sum[2] += value;
										}

										sum[3] = -sum[1];

										text.append(" : ").append(AppUtil.toHexDigits(buf[dataCount], sumDigits));
										buf[dataCount] &= sumBitMask;
										if (sumKind != -1)
										{
											sum[sumKind] &= sumBitMask;
										}
										else
										{
											int matches = 0;

											for(int j = 0; j < sum.length; ++j)
											{
												sum[j] &= sumBitMask;
												if (sum[j] == buf[dataCount])
												{
													sumKind = j;
													++matches;
												}
											}

											if (matches > 1)
											{
												sumKind = -1;
											}
										}

										if (sumKind == -1)
										{
											text.append(" //");

											for(int j = 0; j < sum.length; ++j)
											{
												text.append(" ").append(AppUtil.toHexDigits(sum[j], sumDigits));
												if (sum[j] != buf[dataCount])
												{
													++sumErrors[j];
												}
											}
										}
										else
										{
											// Decided once, at the first sum row where the
											// algorithm is known. For checksums of other than two
											// digits, the code compares the checksum with both the
											// horizontal sum and the checksum-column total. If one
											// matches and the other does not, that settles it;
											// otherwise correctSum stays -1, and mismatches are
											// shown but not counted.
											if (correctSum == -1)
											{
												if (sumDigits == 2)
												{
													correctSum = 0;
												}
												else if (sum[sumKind] == buf[dataCount] && (rawSum[sumKind][dataCount] & sumBitMask) != buf[dataCount])
												{
													correctSum = 0;
												}
												else if (sum[sumKind] != buf[dataCount] && (rawSum[sumKind][dataCount] & sumBitMask) == buf[dataCount])
												{
													correctSum = 1;
												}
											}

											if (correctSum != 1 && sum[sumKind] != buf[dataCount])
											{
												text.append(" // ").append(AppUtil.toHexDigits(sum[sumKind], sumDigits));
												text.append(" : Sum");
												if (correctSum == 0)
												{
													++sumErrors[sumKind];
												}
											}
										}

										text.append(delimiter);

										// Vertical check of the column sums collected since the last sum row
										if (sumKind == -1)
										{
											for(int j = 0; j < sum.length; ++j)
											{
												if (j == 0)
												{
													++verifyError[0];

													text.append("///  :");

													for(int k = 0; k < dataCount; ++k)
													{
														text.append(" ").append(AppUtil.toHexBytes(rawSum[j][k], 1));
													}

													text.append(" : ").append(AppUtil.toHexDigits(rawSum[j][dataCount], sumDigits));
													text.append(delimiter);
												}
											}
										}
										else if (sumKind == 0)
										{
											int equalCount = 0;

											for(int j = 0; j < dataCount; ++j)
											{
												if ((rawSum[sumKind][j] & 255) == buf[j])
													++equalCount;
											}

											if ((rawSum[sumKind][dataCount] & sumBitMask) == (buf[dataCount] & sumBitMask))
												++equalCount;

											// equalCount <= dataCount means at least one of the
											// dataCount + 1 columns differs. The line shows only
											// differing columns and leaves the matching ones
											// blank.
											if (equalCount <= dataCount)
											{
												++verifyError[0];

												text.append("///  :");

												for(int j = 0; j < dataCount; ++j)
												{
													if ((rawSum[sumKind][j] & 255) == buf[j])
													{
														text.append("   ");
													}
													else
													{
														text.append(" ").append(AppUtil.toHexBytes(rawSum[sumKind][j], 1));
													}
												}

												text.append(" : ");
												if ((rawSum[sumKind][dataCount] & sumBitMask) == (buf[dataCount] & sumBitMask))
												{
													text.append(AppUtil.repeatChar(' ', sumDigits));
												}
												else
												{
													text.append(AppUtil.toHexDigits(rawSum[sumKind][dataCount], sumDigits));
												}

												text.append(delimiter);
											}
										}

										// Totals restart after each sum row, so every block is
										// checked on its own.
										text.append(delimiter);
										dataRead = 0;
										Arrays.fill(rawSum[0], 0);
										Arrays.fill(rawSum[1], 0);
										Arrays.fill(rawSum[2], 0);
										Arrays.fill(rawSum[3], 0);
									}
								}
							}
						}
					}

					// Only the first header builds the heading, from the tokens after the command
					// up to one starting with //, :, S or s. For example, "ADDR +0 +1 : SUM" gives
					// "Addr : +0 +1 :Sum", and the separator dashes match its length without the
					// newline.
					if (heading == null)
					{
						heading = "Addr : ";

						while(tokenizer.hasMoreTokens())
						{
							token = tokenizer.nextToken();
							if (token.length() == 1)
								continue;

							if (!token.startsWith("//") && !token.startsWith(":") && !token.startsWith("S") && !token.startsWith("s"))
							{
								heading = heading + token + " ";
								continue;
							}
							break;
						}

						heading = heading + ":Sum\n";
						separator = AppUtil.repeatChar('-', heading.length() - 1) + "\n";
					}
					else if (!hasDefaultSum)
					{
						text.append(delimiter);
					}

					text.append(heading);
				}

			// The last block has data but no closing sum row. It counts as a missing checksum, and
			// its column totals are shown, using candidate 0 when the algorithm is unknown.
			if (hasDefaultSum && dataRead > 0)
			{
				// with the algorithm still unknown (-1) the missing row counts against each one, and
				// the plain column sums are shown, as on a sum row
				int kind = Math.max(sumKind, 0);
				for(int j = 0; j < sumErrors.length; ++j)
				{
					if (sumKind == -1 || j == sumKind)
						++sumErrors[j];
				}
				++verifyError[kind];

				text.append(separator);
				text.append("//   :");

				for(int j = 0; j < dataCount; ++j)
				{
					text.append(" 00");
				}

				text.append(" : ");
				text.append(AppUtil.repeatChar('0', sumDigits));
				text.append(" // Missing");

				text.append("\n///  :");

				for(int j = 0; j < dataCount; ++j)
				{
					text.append(" ").append(AppUtil.toHexBytes(rawSum[kind][j], 1));
				}

				text.append(" : ");
				text.append(AppUtil.toHexDigits(rawSum[kind][dataCount], sumDigits));

				text.append(delimiter);
			}

			// The end address is the last row's address plus dataCount - 1: rows of 8 from 1000
			// whose last row is at 1008 give 1000-100F.
			text.append("\n//\tADDRESS   : ").append(AppUtil.toHexBytes(startAddress, 2)).append("-").append(AppUtil.toHexBytes(address + dataCount - 1, 2));
			text.append("\n//\tCHECK SUM : ").append(checksumNames[sumKind + 1]);
			text.append("\n//\t    H SUM : ");
			// With the algorithm still unknown, the result is OK if at least one candidate never
			// mismatched.
			if (sumKind == -1)
			{
				int okCount = 0;

				for(int j = 0; j < sum.length; ++j)
				{
					if (sumErrors[j] == 0)
						++okCount;
				}

				if (okCount > 0)
				{
					text.append("OK\n");
				}
				else
				{
					text.append("ERROR\n");
				}
			}
			else if (sumErrors[sumKind] == 0)
			{
				text.append("OK\n");
			}
			else
			{
				text.append("ERROR(").append(sumErrors[sumKind]).append(")\n");
			}

			// Reported only for candidate 0, the only candidate whose vertical check runs at sum
			// rows.
			if (hasDefaultSum && sumKind == 0)
			{
				text.append("//\t    V SUM : ");
				if (verifyError[sumKind] == 0)
				{
					text.append("OK\n");
				}
				else
				{
					text.append("ERROR\n");
				}
			}

			return text.toString();
		}
		catch(IOException e)
		{
			// The message carries the line number and text, and the original exception is kept as
			// the cause.
			String message = new StringBuffer("Line(").append(lineNo).append(") : ").append(line).toString();
			throw new AppException("Dmp2Obj", e, message);
		}
		catch(NumberFormatException e)
		{
			String message = new StringBuffer("Line(").append(lineNo).append(") : ").append(line).toString();
			throw new AppException("Dmp2Obj", e, message);
		}
		catch(AppException e)
		{
			// Errors raised through fail are wrapped again under a fixed title, with the current
			// line added to their message.
			String message = new StringBuffer("Error : ").append(e.getMessage()).toString();
			message = message + "\nLine(" + lineNo + ") : " + line;
			throw new AppException("Dmp2Obj", "Converter Error", message);
		}
	}
}
