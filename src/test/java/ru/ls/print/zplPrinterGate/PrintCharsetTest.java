/*
 * Checks that a label posted as UTF-8 reaches the printer re-encoded in the configured charset
 * cp1251. With labelToFile on, the same label must also be written in that charset to a new,
 * numerically named .txt file in the working directory.
 */
package ru.ls.print.zplPrinterGate;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.assertj.core.api.Assertions.assertThat;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "print.group.uuid=9b2e7d10-5c4a-4f3e-8d21-6a0b9c8e7f02", "print.charSetName=cp1251", "print.labelToFile=true"})
class PrintCharsetTest {

    @Autowired
    TestRestTemplate rest;

    @Test
    void encodesLabelInCharSetAndWritesItToFile() throws Exception {
        String label = "^XA^CI28^FO50,50^FDПривет^FS^XZ";
        Charset cp1251 = Charset.forName("cp1251");
        // Snapshot of the working directory, so files left by earlier runs aren't taken for the
        // one this request writes.
        List<File> before = Arrays.asList(new File(".").listFiles());
        try (ServerSocket printer = PrintJobsTest.printer()) {
            // No submit URL is given, so only the printer bytes and the file are checked.
            rest.postForEntity("/print", PrintJobsTest.json(PrintJobsTest.input(printer.getLocalPort(), label.getBytes(UTF_8), null)), Void.class);
            assertThat(PrintJobsTest.received(printer)).isEqualTo(label.getBytes(cp1251));
        }
        File[] written = new File(".").listFiles((dir, name) -> name.matches("\\d+\\.txt") && !before.contains(new File(dir, name)));
        assertThat(written).hasSize(1);
        try {
            assertThat(Files.readString(written[0].toPath(), cp1251)).isEqualTo(label);
        } finally {
            // Deleted even when the content check fails, so a later run doesn't find a stray file.
            written[0].delete();
        }
    }
}
