#!/usr/bin/env bash
# Заглушка принтеров: настоящий CUPS с виртуальными PDF-принтерами (cups-pdf).
# Каждое задание печати ложится PDF-файлом в $HOME/PDF печатавшего пользователя.
set -euo pipefail
running() { [ "$(lpstat -r 2>/dev/null)" = "scheduler is running" ]; }
# запускаем cupsd, если он ещё не работает
if ! running; then
    cupsd
    for i in $(seq 50); do running && break; sleep 0.2; done
fi
for name in Tickets Office; do
    lpadmin -p "$name" -v cups-pdf:/ -E -P /usr/share/ppd/cups-pdf/CUPS-PDF_opt.ppd
done
