// The process image of the example capture, a capture of the gatord stand-in (examples/standin.apc/images/standin_app),
// an AArch64 program that counts the steps of the Collatz sequences from 1 to 1000:
//   aarch64-linux-gnu-as -g -o standin_app.o standin_app.s && aarch64-linux-gnu-ld -o standin_app standin_app.o
        .text
        .global _start
        .type   _start, %function
_start:
        bl      main
        mov     x8, #93                 // exit(main())
        svc     #0
        .size   _start, . - _start

        .global step
        .type   step, %function
step:                                   // 3n + 1
        add     w1, w0, w0, lsl #1
        add     w0, w1, #1
        ret
        .size   step, . - step

        .global halve
        .type   halve, %function
halve:                                  // n / 2
        lsr     w0, w0, #1
        ret
        .size   halve, . - halve

        .global collatz
        .type   collatz, %function
collatz:                                // the steps from n to 1
        stp     x29, x30, [sp, #-32]!
        mov     x29, sp
        str     x19, [sp, #16]
        mov     w19, #0
1:      cmp     w0, #1
        b.eq    3f
        tbz     w0, #0, 2f
        bl      step
        add     w19, w19, #1
        b       1b
2:      bl      halve
        add     w19, w19, #1
        b       1b
3:      mov     w0, w19
        ldr     x19, [sp, #16]
        ldp     x29, x30, [sp], #32
        ret
        .size   collatz, . - collatz

        .global main
        .type   main, %function
main:
        stp     x29, x30, [sp, #-32]!
        mov     x29, sp
        stp     x19, x20, [sp, #16]
        mov     w19, #1
        mov     w20, #0
1:      mov     w0, w19
        bl      collatz
        add     w20, w20, w0
        add     w19, w19, #1
        cmp     w19, #1000
        b.lt    1b
        mov     w0, #0
        ldp     x19, x20, [sp, #16]
        ldp     x29, x30, [sp], #32
        ret
        .size   main, . - main
