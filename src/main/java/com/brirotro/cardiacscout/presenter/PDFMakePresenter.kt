/*
 * Builds an ECG report as a PDF, optionally password-protected, and hands it to a share chooser.
 * showPasswordDialog collects the password. generateAndShare runs createPdf on a background
 * executor, then returns to the main executor to dismiss the dialog and either show an error or
 * call shareFile. createPdf first derives the drawing metrics and paints into the fields, then
 * writes an info table, the note and up to 120 ECG entries as one bitmap per page of 32.
 * addEcgImage draws each bitmap with the draw helpers, which share penX and lastY as the pen
 * position, so createPdf must set these fields before any drawing call.
 */
package com.brirotro.cardiacscout.presenter

import android.support.v7.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Build
import android.support.annotation.ColorInt
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider
import android.text.TextUtils
import android.view.LayoutInflater
import android.widget.EditText
import app.concurrency.AppExecutors
import app.base.ui.BaseFragment
import app.ui.util.StoragePaths
import app.account.AccountManager
import app.config2.DateFormatCache
import com.lowagie.text.Anchor
import com.lowagie.text.Chunk
import com.lowagie.text.pdf.PdfWriter
import com.lowagie.text.pdf.BaseFont
import com.lowagie.text.pdf.PdfPCell
import com.lowagie.text.pdf.PdfPTable
import com.lowagie.text.Document
import com.lowagie.text.PageSize
import com.lowagie.text.DocumentException
import com.lowagie.text.Paragraph
import com.lowagie.text.Element
import com.lowagie.text.Image
import com.lowagie.text.Font
import com.brirotro.baselibrary.base.BaseActivity
import com.brirotro.baselibrary.base.MVPBasePresenter
import com.brirotro.cardiacscout.R
import com.brirotro.cardiacscout.contract.PDFMakeContract
import com.brirotro.cardiacscout.model.Account
import com.brirotro.cardiacscout.model.EventModel
import com.brirotro.cardiacscout.model.HealthData
import com.brirotro.cardiacscout.model.NoteModel
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream

open class PDFMakePresenter<V : PDFMakeContract.PDFMakeView> : MVPBasePresenter<V>,
    PDFMakeContract.Presenter {
    // 每次画线之前，应先重置，否则画线会从上次画线的结束点开始画
    var penX: Float = 0f
    /**
     * Y of the last point drawn on the current row, or null when the next segment starts fresh
     * with no connecting line. It is reset together with penX on each new row.
     */
    private var lastY: Float? = null
    var scaleFactor = 2f // 绘图放大倍数，插入PDF时再按比例缩回

    // 网格
    var gridStep: Float = 0f    // 小方格的尺寸
    var rowHeight: Float = 0f   // 每行的高度
    var gridWidth: Float = 0f   // 网格的总宽度

    var sampleWidth: Float = 0f  // ecg的宽度/横向毫米比例

    var amplitudeScale: Float = 0f // ecg的高度/纵向毫米比例
    var majorStroke: Float = 0f  // 大格线条粗细
    var minorStroke: Float = 0f  // 小格线条粗细
    var circleStroke: Float = 0f  // 小格点的半径

    lateinit var gridMajorPaint: Paint  //大网格画笔 25.4/72=0.3528mm 1pt = 1/72 inch
    lateinit var gridMinorPaint: Paint  //小网格画笔
    lateinit var curvePaint: Paint      // 曲线画笔
    lateinit var gridCirclePaint: Paint  // 小格点画笔

    constructor(activity: BaseActivity) : super(activity)

    constructor(fragment: BaseFragment) : super(fragment)

    /**
     * Worked example: gridStep is about 28.35 units, so rowHeight is about 283.5 and
     * amplitudeScale about 5.67. 0 mV sits on the row middle at 141.7, which is a major grid line,
     * and 1 mV lands 56.7 units above it. Values beyond about ±2.5 mV fall outside the row and are
     * clipped by drawCurveSegment.
     */
    private fun valueToY(value: Float): Float {
        // 0 值位于行的中间，向上为正，1 mV 对应 10 个小格
        return rowHeight / 2.0f - value * amplitudeScale * 10
    }

    // 毫米转换为绘图尺寸（1pt = 1/72 inch，再乘以放大倍数）
    private fun scale(length: Float): Float = length * 72 / 25.4f * scaleFactor


    /**
     * A null or empty list only shows a toast. The positive button gets a null listener in the
     * builder and its own click listener after show(). Spaces around the password are trimmed, so
     * an input that is empty after trimming yields an unencrypted PDF.
     */
    fun showPasswordDialog(
        event: EventModel,
        healthdata: List<HealthData>?
    ) {
        if (healthdata == null || healthdata.isEmpty()) {
            view.showToast(R.string.pdf_no_data)
            return
        }
        val dialogView = LayoutInflater.from(context)
            .inflate(R.layout.layout_pdf_dialog, null)
        val dialog = AlertDialog.Builder(context)
            .setTitle(R.string.pdf_dialog_title)
            .setMessage(R.string.pdf_dialog_message)
            .setView(dialogView)
            .setPositiveButton(R.string.ok, null)
        val tvPassword = dialogView.findViewById<EditText>(R.id.tvPassword)
        val cancelAlertDialog = dialog.show()
        cancelAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
            val password = tvPassword.text.toString()
            val password2 = password.trim()
            cancelAlertDialog.dismiss()
            generateAndShare(event, healthdata, password2)
        }
    }

    /**
     * Nothing happens when no current account is found. The PDF is built on the background
     * executor because createPdf does file I/O and bitmap drawing. The result comes back on the
     * main executor, since dismissing, toasting and starting the chooser all touch the view.
     */
    private fun generateAndShare(
        event: EventModel,
        ecgData: List<HealthData>,
        passWord: String?
    ) {
        AccountManager.getCurrentAccount(context)?.let { account ->
            view.setLoading(false)
            AppExecutors.getInstance().backgroundExecutor().execute {
                val pdfFile = createPdf(account, event, ecgData, passWord)
                AppExecutors.getInstance().mainExecutor().execute {
                    view.dismissDialog()
                    if (pdfFile == null) {
                        view.showToast(R.string.error_creat_pdf)
                    } else {
                        shareFile(pdfFile)
                    }
                }
            }
        }
    }

    fun createPdf(
        account: Account,
        event: EventModel,
        ecgData: List<HealthData>,
        passWord: String?
    ): File? {

        // All metrics are in scaled drawing units, where scale(x) = x * 72 / 25.4 * 2. So 0.1 mm,
        // 0.4 mm and 0.2 mm become about 0.57, 2.27 and 1.13 units. These fields and the lateinit
        // paints below must be set here before addEcgImage runs.
        circleStroke = scale(0.1f)
        majorStroke = scale(0.4f)
        minorStroke = scale(0.2f)
        // 小格点画笔
        gridCirclePaint = Paint()
        gridCirclePaint.color = ContextCompat.getColor(context, R.color.grey_deep)
        gridCirclePaint.strokeWidth = circleStroke
        // 背景网格和曲线的画笔
        val gridColor = ContextCompat.getColor(context, R.color.print_grid)
        gridMajorPaint = createPaint(gridColor, majorStroke)
        gridMinorPaint = createPaint(gridColor, minorStroke)
        curvePaint = createPaint(
            ContextCompat.getColor(context, R.color.color_ecg_line),
            majorStroke
        )

        // gridStep is 5 mm, about 28.35 units. A row is therefore 40 steps = 200 mm (about 1133.9
        // units) wide and 10 steps = 50 mm (about 283.5 units) tall.
        gridStep = scale(5.0f)
        gridWidth = gridStep * 40
        rowHeight = gridStep * 10

        // The sample count comes from the first entry only and is assumed for every entry. It
        // falls back to EventModel.ECG_MAX when the list is empty or the first entry has no ecg
        // array. Each entry spans 5 steps = 25 mm, so 8 entries fill a row, and at the printed 25
        // mm/s one entry covers one second.
        val sampleCount = ecgData.firstOrNull()?.ecg?.size ?: EventModel.ECG_MAX
        // 每条数据占5个方格，平均分给其中的采样点
        sampleWidth = (gridStep * 5) / sampleCount

        // 1小格 = 1mm，0.1mv 对应 1小格
        amplitudeScale = gridStep / 5.0f

        // Output always goes to the same share.pdf under the documents folder, so each run
        // replaces the previous report.
        val filePath = StoragePaths.INSTANCE.getDocumentsDir(context).toString() + "/share.pdf"
        val pdf = File(filePath)
        pdf.parentFile?.mkdirs()
        if (pdf.exists()) {
            pdf.deleteOnExit()
            pdf.createNewFile()
        }
        var document = Document(PageSize.A4)
        try {
            // Encryption is set on the writer before document.open(), and only for a non-empty
            // password; the same bytes serve as user and owner password. A FileNotFoundException
            // returns null before the document is opened, and generateAndShare reports that as a
            // failure toast.
            val writer = PdfWriter.getInstance(document, FileOutputStream(pdf))
            if (passWord != null && passWord.isNotEmpty()) {
                val userPassword = passWord.toByteArray(Charsets.UTF_8)
                val ownerPassword = passWord.toByteArray(Charsets.UTF_8)
                writer.setEncryption(userPassword, ownerPassword, 16, 10)
            }

        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            return null
        }

        //Document信息
        document.addTitle("ECG PDF")
        // Metadata is added here because it must precede document.open().
        document.addAuthor(account.lastName + " " + account.firstName)
        document.addCreator("ExampleVendor")
        // 打开文档
        document.open()

        try {
            //Table
            val table = PdfPTable(2)
            table.setWidthPercentage(100f)

            //Patient信息
            var cell = PdfPCell()
            cell.setBorder(0)
            // A built-in CJK font with a Unicode encoding is created once and reused for every
            // paragraph so localized strings render.
            val baseFont = BaseFont.createFont("STSong-Light", "UniGB-UCS2-H", false)
            val font = Font(baseFont, 12f, 0)
            cell.addElement(
                Paragraph(
                    context.getString(
                        R.string.pdf_patient,
                        account.lastName + " " + account.firstName
                    ), font
                )
            )
            table.addCell(cell)

            //Report信息
            cell = PdfPCell()
            cell.setBorder(0)
            cell.addElement(Paragraph(context.getString(R.string.pdf_report, event.formatEvent(context)), font))
            table.addCell(cell)

            //记录时间
            cell = PdfPCell()
            cell.setBorder(0)
            cell.addElement(
                Paragraph(
                    context.getString(
                        R.string.pdf_recorded,
                        DateFormatCache.getTimeFormat1(context).format(event.recordTime)
                    ), font
                )
            )
            table.addCell(cell)
            //持续时间
            cell = PdfPCell()
            cell.setBorder(0)
            cell.addElement(
                Paragraph(
                    context.getString(
                        R.string.pdf_duration,
                        EventModel.formatTimeOffset(context, event)
                    ), font
                )
            )
            table.addCell(cell)

            cell = PdfPCell()
            cell.setBorder(0)
            //心率
            cell.addElement(Paragraph(context.getString(R.string.pdf_heart_ratet, event.hr ?: ""), font))
            table.addCell(cell)

            //Link
            cell = PdfPCell()
            cell.setBorder(0)
            val link = Paragraph()
            link.add(Chunk(context.getString(R.string.pdf_web_link), font))
            val anchor = Anchor("www.examplevendor.example", font)
            anchor.setReference("https://www.examplevendor.example")
            link.add(anchor)
            cell.addElement(link)
            table.addCell(cell)
            document.add(table)

            document.add(Chunk.NEWLINE)

            //Note

            event.noteModel?.let { notemode ->
                if (!TextUtils.isEmpty(notemode.message)) {
                    document.add(Paragraph(context.getString(R.string.pdf_note, notemode.message), font))
                }
                // Each tag is turned into its display text and followed by a semicolon, so two
                // tags give "A;B;".
                if (notemode.tags != null && notemode.tags!!.isNotEmpty()) {
                    val sb = StringBuilder()
                    notemode.tags?.forEach {
                        sb.append(NoteModel.getTag(context, it))
                        sb.append(";")
                    }
                    document.add(Paragraph(context.getString(R.string.pdf_tags, sb.toString()), font))
                }
                document.add(Chunk.NEWLINE)
            }

            //心电图
            if (ecgData.isNotEmpty()) {
                //截止到2分钟
                var start = 0
                // Pages stop at entry 120 (two minutes). With 200 entries, pages start at 0, 32, 64
                // and 96, and the last page covers entries 96 to 119.
                val limit = Math.min(ecgData.size, 120)
                while (start < limit) {
                    // 每页4行，每行8条数据
                    val end = Math.min(start + 32, limit)
                    val pointsOfPage = ecgData.subList(start, end)
                    if (pointsOfPage.isNotEmpty()) {
                        // A new page starts only before the second and later chunks, so the first
                        // image follows the header on page one.
                        if (start != 0) {
                            document.newPage()
                        }
                        addEcgImage(document, pointsOfPage)
                        //每页后面会有25mm/s 和 10mm/mv
                        val scaleText = Paragraph("10 mm/mV    25 mm/s")
                        // Alignment 1 centres the scale label under the image.
                        scaleText.setAlignment(1)
                        document.add(scaleText)

                    }
                    start = end

                }
            }

        } catch (e: DocumentException) {
            // On a DocumentException the document is still closed before returning null. The
            // success path closes it too, which finishes writing the file.
            e.printStackTrace()
            document.close()
            return null
        }
        document.close()
        return pdf
    }

    private fun shareFile(pdf: File) {
        val share = Intent(Intent.ACTION_SEND)
        val sharedGraphFileUri: Uri
        share.type = "application/pdf"
        if (Build.VERSION.SDK_INT >= 24) {
            sharedGraphFileUri = FileProvider.getUriForFile(
                context,
                "com.brirotro.cardiacscout.provider", pdf
            )
        } else {
            sharedGraphFileUri = Uri.fromFile(pdf)
        }
        share.putExtra(Intent.EXTRA_STREAM, sharedGraphFileUri)
        share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val sharesIntent = Intent.createChooser(share, context.getString(R.string.share_pdf))
        view.startActivity(sharesIntent)
    }

    /**
     * Height rounds up to whole rows: 32 entries give 4 rows (about 1134 units) and 9 entries give
     * 2. The bitmap is one pixel larger each way so lines at x = gridWidth and y = height still
     * fit. Drawing order is background, dots, lines, then the curve on top.
     */
    private fun addEcgImage(document: Document, pointsOfPage: List<HealthData>) {
        val width: Int = gridWidth.toInt()
        // 每行8条数据，不足一行的也占一行
        val height =
            (pointsOfPage.size + 7) / 8 * rowHeight
        val bitmap = Bitmap.createBitmap(width + 1, height.toInt() + 1, Bitmap.Config.ARGB_4444)
        // 画的方格
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        drawCircleGrid(canvas, height)
        drawHorizontalGrid(canvas, height)
        drawVerticalGrid(canvas, height)
        penX = 0f
        lastY = null
        var row = 0
        // The row comes from the entry index. penX and lastY are reset when the row changes so the
        // curve does not join across rows. Entries without ecg data draw nothing.
        pointsOfPage.forEachIndexed { i, data ->
            data.ecg?.let { ecgList ->
                val nrow = i / 8
                if (row != nrow) {
                    penX = 0f
                    lastY = null
                    row = nrow
                }
                drawCurveSegment(canvas, ecgList, row)
            }

        }
        // The bitmap is compressed to JPEG at quality 100 for the PDF image. It is then scaled to
        // 100 / 2 = 50 percent, so one drawing unit becomes one point and the grid prints at true
        // millimetre size.
        val os = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os)
        val myImg: Image = Image.getInstance(os.toByteArray())
        myImg.setAlignment(1)
        // 按放大倍数缩回原尺寸
        myImg.scalePercent(100 / scaleFactor)
        document.add(myImg as Element)
        bitmap.recycle()
        os.close()
    }


    /**
     * A utility method which will create a paint with the color and stroke width
     * specified
     * 设置画笔
     */
    fun createPaint(@ColorInt color: Int, stroke: Float): Paint {
        // drawLine always uses strokeWidth regardless of style; FILL only affects shapes such as
        // circles.
        val paint = Paint()
        paint.color = color
        paint.isAntiAlias = true
        paint.strokeWidth = stroke
        // 设置为填充模式，默认
        paint.style = Paint.Style.FILL
        return paint
    }

    // 绘制小格点
    private fun drawCircleGrid(canvas: Canvas, h: Float) {
        // Dots step by amplitudeScale (1 mm). Index multiples of 5 are skipped because those
        // positions lie on the 5 mm grid lines, which leaves 4 × 4 dots inside each small square.
        var x = 0f
        var bigi = 0
        while (x <= gridWidth) {
            if (bigi % 5 != 0) {//排除大点
                var y = 0f
                var bigj = 0
                while (y <=h) {
                    if (bigj % 5 != 0) {//排除大点
                        canvas.drawCircle(x, y, circleStroke, gridCirclePaint)
                    }
                    bigj++
                    y += amplitudeScale
                }
            }
            bigi++
            x += amplitudeScale
        }
    }

    // 绘制横线
    private fun drawHorizontalGrid(canvas: Canvas, h: Float) {
        // Every fifth line (25 mm) is major. Since a row is 10 steps, each row boundary and each
        // row's zero baseline at 5 steps land on major lines.
        var row = 0
        var y = 0f
        while (y <= h) {
            if (row % 5 == 0) {
                canvas.drawLine(0f, y, gridWidth, y, gridMajorPaint)
            } else {
                canvas.drawLine(0f, y, gridWidth, y, gridMinorPaint)

            }
            row += 1
            y += gridStep
        }
    }

    // 绘制竖线
    private fun drawVerticalGrid(canvas: Canvas, h: Float) {
        // Lines run every 5 mm over the full height, with a major line every 25 mm, which is every
        // entry boundary since one entry spans 5 steps.
        var x = 0f
        var bigi = 0
        while (x <= gridWidth) {
            if (bigi % 5 == 0) {
                canvas.drawLine(x, 0f, x, h, gridMajorPaint)
            } else {
                canvas.drawLine(x, 0f, x, h, gridMinorPaint)
            }
            bigi++
            x += gridStep
        }
    }

    /**
     * Continues from the penX and lastY left by the previous call, so consecutive entries on a row
     * form one curve. A segment of n samples advances penX by n - 1 widths, plus one for the
     * bridge when lastY is set.
     */
    private fun drawCurveSegment(
        canvas: Canvas,
        ecgValues: FloatArray,
        row: Int
    ) {
        // 连接上一段的最后一个点和本段的第一个点
        if (lastY != null) {
            val currentY =
                row * rowHeight + valueToY(ecgValues[0])
            canvas.drawLine(penX, lastY!!, penX + sampleWidth, currentY, curvePaint)
            penX += sampleWidth
        }

        // Canvas y grows downward, so pdfStart is the row's top and pdfEnd its bottom. A step
        // crossing an edge is clamped to that edge. A step with both ends beyond the same edge
        // draws nothing but still advances penX and lastY, keeping later samples in place.
        // Example: y = 40 and nextY = -10 on row 0 draw from 40 to 0.
        for (i in 0 .. ecgValues.size - 2) {
            var y =
                row * rowHeight + valueToY(ecgValues[i])
            var nextY =
                row * rowHeight + valueToY(ecgValues[i+1])
            //中间点约束在最大最小范围内
            val pdfStart = row * rowHeight
            val pdfEnd = rowHeight * (row + 1)
            if (y > pdfStart && nextY < pdfStart) {
                nextY = pdfStart
            } else if (y < pdfStart && nextY < pdfStart) {
                penX += sampleWidth
                lastY = nextY
                continue
            } else if (y < pdfStart && nextY > pdfStart) {
                y = pdfStart
            } else if (y < pdfEnd && nextY > pdfEnd) {
                nextY = pdfEnd
            } else if (y > pdfEnd && nextY > pdfEnd) {
                penX += sampleWidth
                lastY = nextY
                continue
            } else if (y > pdfEnd && nextY < pdfEnd) {
                y = pdfEnd
            }
            canvas.drawLine(penX, y, penX + sampleWidth, nextY, curvePaint)
            penX += sampleWidth
            lastY = nextY
        }
    }


}
